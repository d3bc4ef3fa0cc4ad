/*
 * Builds a form for requesting a flight video for one item whose id, type and name come in as
 * fragment arguments from newInstance, and submits it through an activity-scoped
 * VideoCreationViewModel. onCreate must get the view model first, because onCreateView and
 * onActivityCreated both read it. onCreateView binds the views into nullable fields and, once
 * DialogController.requestUser returns the user, styles the options for pro or non-pro access and
 * wires the create button. Without pro access the options stay locked, and touching them opens an
 * upgrade dialog. Results come back through the view model's creationResponses and are shown in a
 * dialog tagged "video_creation_dialog", and onResult closes the fragment when that dialog reports
 * a result.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.utils.NetworkUtils
import com.zendelix.framework.views.InflatedLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.TrackingController
import com.zendelix.showcase.architecture.DialogController
import com.zendelix.showcase.architecture.viewmodel.VideoCreationViewModel
import com.zendelix.showcase.content.videocreation.MusicSelectionFragment
import com.zendelix.showcase.content.videocreation.ProUpgradeDialogFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.utils.MembershipUtils
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.Schwarzwald.R
import java.util.Locale
import com.zendelix.navigation.R as NavigationR

class VideoCreationFragment : ModuleFragment(), AlertDialogFragment.OnResultListener {
    /**
     * These view fields stay null until onCreateView assigns them, and every later use goes
     * through a safe call.
     */
    private var titleInput: EditText? = null
    private var videoSettingsProIcon: ImageView? = null
    private var communityProIcon: ImageView? = null
    private var oneMinuteSwitch: SwitchCompat? = null
    private var publishToYoutubeSwitch: SwitchCompat? = null
    private var musicSelection: SelectionButton? = null
    private var createButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    /**
     * ViewModelProvider with the activity as owner returns the same instance to every fragment of
     * that activity that asks for this class.
     */
    private lateinit var viewModel: VideoCreationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[VideoCreationViewModel::class.java]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The music observer is registered only when the login check reports true; otherwise the
        // subtitle keeps the value set in onCreateView.
        DialogController.requestLoginState(this) { loggedIn: Boolean ->
            if (loggedIn) {
                viewModel.selectedMusic().observe(
                    lifecycleOwner()
                ) { spotifyInfo: Pair<String, String> -> updateMusicSubText(spotifyInfo) }
            }
        }
        // Unlike the music observer, this one is registered whatever the login state is.
        viewModel.creationResponses().observe(lifecycleOwner()) { responses: List<FlightVideoCreationResponse>? ->
            onVideosLoaded(responses)
        }
    }

    /**
     * Only the first element of the pair is displayed; the second is what createVideo receives as
     * music.
     */
    private fun updateMusicSubText(spotifyInfo: Pair<String, String>) {
        musicSelection?.setSubText(spotifyInfo.first)
    }

    /**
     * A null list is ignored; each non-null list is shown once and then cleared on the shared view
     * model.
     */
    private fun onVideosLoaded(videoResponses: List<FlightVideoCreationResponse>?) {
        if (videoResponses != null) {
            showCreationResult(videoResponses)
            viewModel.clearCreationResponses()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        TrackingController.trackScreen(null, this)
        val viewHolder = InflatedLayout.inflate(
            R.layout.fragment_flight_video_creation, inflater, container
        )
        val toolbar = viewHolder.find(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)
        toolbar.title =
            getString(NavigationR.string.videocreation_3dvideo_creation_button_text)
        titleInput = viewHolder.find(R.id.ooi_title) as EditText
        // Pre-fills the title from the "ooi_title" argument; without arguments the field stays
        // empty.
        arguments?.let { titleInput?.setText(it.getString("ooi_title")) }
        videoSettingsProIcon = viewHolder.find(R.id.image_video_settings_pro_icon) as ImageView
        communityProIcon = viewHolder.find(R.id.image_community_pro_icon) as ImageView
        oneMinuteSwitch = viewHolder.find(R.id.switch_one_minute_video) as SwitchCompat
        publishToYoutubeSwitch = viewHolder.find(R.id.switch_publish_to_youtube) as SwitchCompat
        musicSelection = viewHolder.find(R.id.music_selection) as SelectionButton
        // The starting subtitle comes from whatever music the shared view model already holds, and
        // it is null when nothing is selected.
        val spotifyInfo = viewModel.selectedMusic().value
        val selectedMusicName = spotifyInfo?.first
        musicSelection?.setSubText(selectedMusicName)
        createButton = viewHolder.find(R.id.button_create) as StandardButton
        // The create button gets its click listener only inside this callback, so the request
        // cannot start before the user lookup has answered.
        DialogController.requestUser(
            this
        ) { currentUser: User? ->
            val isProUser =
                currentUser?.membership != null && MembershipUtils.hasProAccess(currentUser.membership!!)
            if (isProUser) {
                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                communityProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                musicSelection?.setEnabled(true)
                oneMinuteSwitch?.setEnabled(true)
                publishToYoutubeSwitch?.setEnabled(true)
                // Pro users start with YouTube publishing turned off.
                publishToYoutubeSwitch?.isChecked = false
                (viewHolder.find(R.id.text_video_settings) as TextView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(), NavigationR.color.customer_colors__group_b
                    )
                )
                (viewHolder.find(R.id.text_community) as TextView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(), NavigationR.color.customer_colors__group_b
                    )
                )
                // The fragment is opened with the name read at view creation, not with any value
                // the observer delivered later.
                musicSelection?.setOnClickListener {
                    navigation().showModule(
                        MusicSelectionFragment.newInstance(selectedMusicName),
                        null
                    )
                }
            } else {
                val proGray = ContextCompat.getColor(
                    requireContext(),
                    R.color.oa_gray_97
                )
                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                videoSettingsProIcon?.setColorFilter(proGray)
                // A null switch makes setSwitchState show only the upgrade dialog, without
                // changing any switch.
                videoSettingsProIcon?.setOnClickListener { setSwitchState(null, false) }
                communityProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                communityProIcon?.setColorFilter(proGray)
                communityProIcon?.setOnClickListener { setSwitchState(null, false) }
                // This label matches the "random" value sent for non-pro users.
                musicSelection?.setSubText("Random")
                musicSelection?.setDisabledClickableState(proGray)
                musicSelection?.setOnClickListener { setSwitchState(null, false) }
                oneMinuteSwitch?.setTextColor(proGray)
                // Any toggle forces the one-minute switch back off and opens the upgrade dialog.
                oneMinuteSwitch?.setOnCheckedChangeListener { _, _ ->
                    setSwitchState(
                        oneMinuteSwitch, false
                    )
                }
                // For non-pro users YouTube publishing is forced back on; turning it off re-checks
                // it and opens the upgrade dialog.
                publishToYoutubeSwitch?.setOnCheckedChangeListener { _, _ ->
                    setSwitchState(
                        publishToYoutubeSwitch, true
                    )
                }
                (viewHolder.find(R.id.text_video_settings) as TextView).setTextColor(proGray)
                (viewHolder.find(R.id.text_community) as TextView).setTextColor(proGray)
            }
            createButton?.setOnClickListener {
                hideKeyboard()
                val isOnline = NetworkUtils.isOnline(
                    requireContext()
                )
                if (!isOnline) {
                    Toast.makeText(
                        requireContext(),
                        NavigationR.string.alert_offline_text,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                // Each missing input (arguments, "ooi_id", a usable "ooi_type" or a title) ends
                // the click silently, with no message.
                val bundle = arguments ?: return@setOnClickListener
                val ooiId = bundle.getString("ooi_id")
                if (ooiId == null) return@setOnClickListener
                // The safe cast turns a missing or non-OoiType value into null, which the next
                // check rejects.
                val ooiType = bundle.getSerializable("ooi_type") as? OoiType
                val ooiTypeString = if (ooiType == null) null else ooiType.mRawValue
                if (ooiTypeString == null) return@setOnClickListener
                // An EditText's text is never null, so the argument title is used only when the
                // field itself is null, and an empty title is still sent.
                val title = titleInput?.text ?: bundle.getString("ooi_title")
                if (title == null) return@setOnClickListener
                if (oneMinuteSwitch?.isChecked == true) TrackingController.instance.trackOneMinuteVideo()
                // Without pro access the form shows "Random" and sends "random". Otherwise a "None"
                // value text sends no music, and any other value sends the second element of the
                // selected pair.
                val music = if (!isProUser) "Random".lowercase(Locale.US) else {
                    if (musicSelection?.valueText == "None") null else viewModel.selectedMusic().value?.second
                }
                // isProUser is the value captured when the requestUser callback ran, so a
                // membership change after the form loaded does not alter the request.
                viewModel.createVideo(
                    ooiId,
                    ooiTypeString,
                    title.toString(),
                    music,
                    oneMinuteSwitch?.isChecked == true,
                    publishToYoutubeSwitch?.isChecked == true,
                    isProUser
                )
            }
        }
        // The cancel button is wired outside the user callback, so it works independently of the
        // lookup.
        cancelButton = viewHolder.find(R.id.button_cancel) as StandardButton
        cancelButton?.setOnClickListener { onCancelClicked() }
        setupRootView(viewHolder.view)
        return viewHolder.view
    }

    private fun onCancelClicked() {
        hideKeyboard()
        close()
    }

    /**
     * An empty list is treated as a failure and gets an error dialog instead of a confirmation.
     */
    private fun showCreationResult(videoResponses: List<FlightVideoCreationResponse>) {
        DialogController.requestUser(this) { currentUser: User? ->
            if (videoResponses.isNotEmpty()) {
                // Title priority: the default text, replaced by the download text for a membership
                // with pro access, replaced in turn when the first response has a non-null status.
                var creationFinishStringId: Int =
                    NavigationR.string.videocreation_video_will_be_created_text
                if (currentUser != null && currentUser.membership != null &&
                    MembershipUtils.hasProAccess(currentUser.membership!!)
                ) {
                    creationFinishStringId = NavigationR.string.videocreation_download_7days_text
                }
                // For example, a pro member whose first response has a null status sees the
                // download text, while the same member with a non-null status sees
                // flightVideo_created1.
                if (videoResponses[0].status != null) {
                    creationFinishStringId = NavigationR.string.flightVideo_created1
                }
                val confirmationDialog = AlertDialogFragment.builder()
                    .title(
                        requireContext().getString(
                            creationFinishStringId
                        )
                    )
                    .message(
                        requireContext().getString(NavigationR.string.flightVideo_created2)
                    )
                    .positiveButton(
                        requireContext().getString(NavigationR.string.ok)
                    )
                    .cancelable(true).build()
                // Both result dialogs share this tag, so onResult closes the fragment after either
                // of them.
                showDialog(confirmationDialog, "video_creation_dialog")
                // Creation is tracked only for a non-empty response list.
                TrackingController.instance.trackVideoCreated()
            } else {
                val confirmationDialog = AlertDialogFragment.builder()
                    .message(
                        requireContext().getString(NavigationR.string.tourplanner_flightVideo_error)
                    )
                    .positiveButton(
                        requireContext().getString(NavigationR.string.ok)
                    )
                    .cancelable(false).build()
                showDialog(confirmationDialog, "video_creation_dialog")
            }
        }
    }

    /**
     * Shared by every locked control: hides the keyboard, optionally forces a switch into the
     * given state, and always shows the upgrade dialog without a tag.
     */
    private fun setSwitchState(switch: SwitchCompat?, checked: Boolean) {
        hideKeyboard()
        switch?.isChecked = checked
        showDialog(ProUpgradeDialogFragment(), null)
    }

    /**
     * The button index is ignored; any result from the tagged result dialog closes the fragment.
     */
    override fun onResult(fragment: AlertDialogFragment, which: Int) {
        if ("video_creation_dialog" == fragment.tag) {
            close()
        }
    }

    companion object {
        /**
         * These keys are read back in onCreateView and in the create click handler; the type is
         * stored as a Serializable and read with a safe cast.
         */
        fun newInstance(ooiId: String, ooiType: OoiType, ooiName: String) =
            VideoCreationFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", ooiId)
                    putSerializable("ooi_type", ooiType)
                    putString("ooi_title", ooiName)
                }
            }
    }
}
