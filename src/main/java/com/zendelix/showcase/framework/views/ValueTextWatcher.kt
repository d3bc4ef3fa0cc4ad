/*
 * Turns the three-callback TextWatcher into one: subclasses implement afterTextEdited, which
 * afterTextChanged calls, while the other two callbacks do nothing.
 */
package com.zendelix.showcase.framework.views

import android.text.Editable
import android.text.TextWatcher

/** Hears a field's text once it has been edited. */
abstract class ValueTextWatcher : TextWatcher {

    abstract fun afterTextEdited(editable: Editable)

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) = afterTextEdited(editable)
}
