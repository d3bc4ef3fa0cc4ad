/*
 * Base for the app's bottom sheets. It fills @Listener fields by reflection on attach and can lock
 * the sheet open from an argument. Fields are searched in the class and every superclass. Each
 * gets the parent fragment, or failing that the activity, whichever is an instance of the field's
 * type.
 */
package com.zendelix.showcase.framework.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.showcase.framework.BaseFragment

/**
 * A bottom sheet of the app. Its [BaseFragment.Listener] fields get their listener when attached;
 * with the argument "lock_bottom_sheet" it opens fully and can't be dragged.
 */
open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Walks up the class chain because declaredFields lists only one class's own fields, not
        // inherited ones.
        var type: Class<*>? = javaClass
        while (type != null) {
            // The parent fragment is tried before the activity. A field that neither fits keeps
            // its current value.
            type.declaredFields.filter { it.isAnnotationPresent(BaseFragment.Listener::class.java) }.forEach { field ->
                listOfNotNull(parentFragment, activity).firstOrNull(field.type::isInstance)?.let {
                    // Needed for private fields, which reflection can't otherwise set.
                    field.isAccessible = true
                    field.set(this, it)
                }
            }
            type = type.superclass
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read each time the view is created, so the lock holds after recreation.
        if (arguments?.getBoolean("lock_bottom_sheet") == true) {
            (dialog as? BottomSheetDialog)?.behavior?.apply {
                // Expanded, with collapsing skipped and dragging off, so the sheet can't be pulled
                // down.
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
                isDraggable = false
            }
        }
    }
}
