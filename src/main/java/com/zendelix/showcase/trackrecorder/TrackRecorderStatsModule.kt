/*
 * Hosts the stats preference screen inside the module: a bare FrameLayout serves as the container,
 * and the child fragment manager fills it once.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.showcase.framework.ModuleFragment
import de.alpstein.alpregio.Schwarzwald.R

/** The track recorder's module: the choice of the value for each of its slots. */
class TrackRecorderStatsModule : ModuleFragment() {

    /**
     * The container needs this id so that the fragment transaction can find it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.settings_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the child itself, and replacing it again
        // would discard the restored state. commitNow adds the child before onViewCreated returns.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.settings_container, TrackRecorderStatsPreferenceFragment.newInstance()).commitNow()
        }
    }
}
