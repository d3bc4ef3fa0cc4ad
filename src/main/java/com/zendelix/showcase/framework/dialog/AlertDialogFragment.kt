package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A dialog of a title, a message and up to two buttons. A button's click goes to the parent
 * fragment's [OnResultListener] with the button (DialogInterface.BUTTON_POSITIVE or
 * BUTTON_NEGATIVE).
 */
class AlertDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

    fun interface OnResultListener {
        fun onResult(fragment: AlertDialogFragment, requestCode: Int)
    }

    /** The message the dialog shows. */
    val message: String? get() = arguments?.getString(MESSAGE)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        isCancelable = arguments.getBoolean(CANCELABLE, true)
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(TITLE))
            .setMessage(message)
            .setPositiveButton(arguments.getString(POSITIVE), this)
            .setNegativeButton(arguments.getString(NEGATIVE), this)
            .create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        (parentFragment as? OnResultListener)?.onResult(this, which)
    }

    class Builder internal constructor() {
        private val arguments = Bundle()

        fun title(title: String?) = apply { arguments.putString(TITLE, title) }
        fun message(message: String?) = apply { arguments.putString(MESSAGE, message) }
        fun positiveButton(text: String?) = apply { arguments.putString(POSITIVE, text) }
        fun negativeButton(text: String?) = apply { arguments.putString(NEGATIVE, text) }
        fun cancelable(cancelable: Boolean) = apply { arguments.putBoolean(CANCELABLE, cancelable) }

        fun build() = AlertDialogFragment().also { it.arguments = arguments }
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val CANCELABLE = "cancelable"

        @JvmStatic
        fun builder() = Builder()
    }
}
