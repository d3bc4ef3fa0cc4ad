/*
 * An alert dialog whose whole setup lives in its arguments Bundle, so it comes back intact when
 * the fragment manager recreates it. Builder writes the keys, onCreateDialog reads them, and
 * button clicks go to the parent fragment, which is set when the dialog is shown through a child
 * fragment manager such as BaseFragment.showDialog. In list mode each check is written back into
 * the arguments, so checkedItems holds the user's choices when the result arrives.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A dialog of a title, a message or a list of items to check, and up to two buttons. A button's
 * click goes to the parent fragment's [OnResultListener] with the button
 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
 */
class AlertDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

    fun interface OnResultListener {
        fun onResult(fragment: AlertDialogFragment, which: Int)
    }

    /** The message the dialog shows. */
    val message: String? get() = arguments?.getString(MESSAGE)

    /** The items to check, and which of them are checked. */
    val items: List<String> get() = arguments?.getStringArrayList(ITEMS).orEmpty()
    /**
     * With no flags stored, every item starts unchecked; three items give [false, false, false].
     */
    val checkedItems: BooleanArray get() = requireArguments().getBooleanArray(CHECKED) ?: BooleanArray(items.size)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        // Cancelable unless the Builder said otherwise. When false, back presses and outside
        // touches don't dismiss it.
        isCancelable = arguments.getBoolean(CANCELABLE, true)
        // Both buttons share this fragment as their listener. A null text leaves that button out.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(TITLE))
            .setPositiveButton(arguments.getString(POSITIVE), this)
            .setNegativeButton(arguments.getString(NEGATIVE), this)
        // A dialog shows either its message or its list.
        if (items.isEmpty()) {
            builder.setMessage(message)
        } else {
            // Read once into a local, so the dialog and the check listener work on the same array.
            val checked = checkedItems
            // AlertDialog shows this same array, so its checks and the stored flags stay in step.
            builder.setMultiChoiceItems(items.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
                // Writing back to the arguments lets the parent read checkedItems in onResult, and
                // keeps the checks if the dialog is recreated.
                arguments.putBooleanArray(CHECKED, checked)
            }
        }
        return builder.create()
    }

    /**
     * Both buttons arrive here, and which tells them apart. Without a parent listener the click
     * only dismisses the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        (parentFragment as? OnResultListener)?.onResult(this, which)
    }

    class Builder internal constructor() {
        /**
         * Handed to the fragment as is, not copied, so calls on the Builder after build() change
         * that fragment's arguments.
         */
        private val arguments = Bundle()

        fun title(title: String?) = apply { arguments.putString(TITLE, title) }
        fun message(message: String?) = apply { arguments.putString(MESSAGE, message) }
        fun positiveButton(text: String?) = apply { arguments.putString(POSITIVE, text) }
        fun negativeButton(text: String?) = apply { arguments.putString(NEGATIVE, text) }
        fun cancelable(cancelable: Boolean) = apply { arguments.putBoolean(CANCELABLE, cancelable) }
        /**
         * checked[i] is the starting state of items[i].
         */
        fun multiChoiceItems(items: List<String>, checked: BooleanArray) = apply {
            arguments.putStringArrayList(ITEMS, ArrayList(items))
            arguments.putBooleanArray(CHECKED, checked)
        }

        fun build() = AlertDialogFragment().also { it.arguments = arguments }
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val CANCELABLE = "cancelable"
        private const val ITEMS = "items"
        private const val CHECKED = "checked"

        /**
         * Builder's constructor is internal, so code outside the module gets one here.
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
