/*
 * A MaterialButton whose text always follows its category's title.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.zendelix.sdk.objects.category.CategoryTree

/** A button that shows a category and opens the choice of another. */
class CategorySelectionButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    var category: CategoryTree? = null
        set(value) {
            field = value
            // Setting the category to null also clears the text, because the title is then null.
            text = value?.title
        }
}
