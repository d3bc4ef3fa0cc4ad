/*
 * A plain informational dialog with a title, a message and an OK button that only dismisses it.
 */
package com.zendelix.showcase.content.videocreation

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.alpstein.alpregio.Schwarzwald.R

/** Says that an option needs a pro membership. */
class ProUpgradeDialogFragment : DialogFragment() {

    /**
     * Built in onCreateDialog, so the DialogFragment can rebuild it after recreation. The null
     * listener means OK just closes it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.pro_benefits)
        .setMessage(R.string.pro_upgrade_message)
        .setPositiveButton(R.string.ok, null)
        .create()
}
