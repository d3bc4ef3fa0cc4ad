/*
 * Lists music tracks from two parallel string arrays as radio buttons and checks the one whose
 * name was passed in. A tap stores that name and its matching id on the activity-scoped
 * VideoCreationViewModel, then closes the module.
 */
package com.zendelix.showcase.content.videocreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.architecture.viewmodel.VideoCreationViewModel
import com.zendelix.showcase.framework.ModuleFragment
import de.alpstein.alpregio.Schwarzwald.R

/** The music choices for a flight video; a choice is set on the video and closes the list. */
class MusicSelectionFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so the choice outlives this fragment and reaches other fragments
        // of the same activity that use the model.
        val viewModel = ViewModelProvider(requireActivity())[VideoCreationViewModel::class.java]
        val names = resources.getStringArray(R.array.flight_video_music)
        // Must line up index for index with names, since ids[index] is paired with each name.
        val ids = resources.getStringArray(R.array.flight_video_music_ids)
        // With no name passed, or a null one, the first track is checked.
        val selected = arguments?.getString(ARG_SELECTED) ?: names.first()
        return RadioGroup(requireContext()).apply {
            names.forEachIndexed { index, name ->
                addView(RadioButton(context).apply {
                    text = name
                    // Matched by display name, not id, so a name missing from the array leaves
                    // nothing checked.
                    isChecked = name == selected
                    setOnClickListener {
                        viewModel.selectMusic(name, ids[index])
                        close()
                    }
                })
            }
        }
    }

    companion object {
        private const val ARG_SELECTED = "selected_music"

        /**
         * A null name is stored as null and falls back to the first track.
         */
        @JvmStatic
        fun newInstance(selectedName: String?) = MusicSelectionFragment().apply { arguments = bundleOf(ARG_SELECTED to selectedName) }
    }
}
