/*
 * Lists the top-level children of the parent screen's category tree in a dialog and sends the
 * tapped category through TrackCategoryEvents.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.architecture.viewmodel.TrackRecorderViewModel
import de.alpstein.alpregio.Schwarzwald.R

/** The track categories to pick from; the pick goes out on [TrackCategoryEvents]. */
class TrackCategoryPickerFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view model is looked up on the parent fragment, so the dialog must be shown as that
        // fragment's child; a tree not yet loaded gives an empty list.
        val categories = ViewModelProvider(requireParentFragment())[TrackRecorderViewModel::class.java]
            .categoryTreeFlow.value?.children.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.track_category)
            .setItems(categories.map { it.title }.toTypedArray()) { _, which -> TrackCategoryEvents.select(categories[which]) }
            .create()
    }

    companion object {
        fun newInstance() = TrackCategoryPickerFragment()
    }
}
