/*
 * Builds the "my contents" card: a column of shortcut buttons where each tap records a tracking
 * event and then forwards a MyPageAction to the registered listener. bind() clears and rebuilds
 * every button on each call. The tours, plans, tracks and POIs buttons are added for every caller.
 * Facility, task, condition and image buttons are added only for a logged-in user, and the
 * downloads button depends on availability and offline flags. Count badges come from one
 * UserUtils.stats result and are set only after a complete sync has finished. The card stays
 * hidden until the first bind.
 */
package com.zendelix.showcase.community.mypage.views

import com.zendelix.framework.util.DisplayUtils
import android.content.Context
import android.util.AttributeSet
import android.view.PointerIcon
import android.view.View
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Tracking
import de.alpstein.alpregio.Schwarzwald.R as AppR
import com.zendelix.showcase.cards.CardSection
import com.zendelix.showcase.offline.OfflineUtils
import com.zendelix.showcase.downloads.DownloadSupport
import com.zendelix.showcase.helpers.BadgeUtils
import com.zendelix.showcase.helpers.UserUtils
import com.zendelix.showcase.formatting.ValueFormatter

class MyContentAdditionalButtonsCardSection : CardSection, MyPageSection {

    /**
     * Starts GONE so an empty card never shows before bind supplies data; the header text is set
     * once here and is not touched by bind.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        visibility = View.GONE
        header.text = context.getString(R.string.community_myContents)
    }

    /**
     * Stays null until setListener is called; every open* method uses a safe call, so a tap before
     * then only records the tracking event.
     */
    private var listener: MyPageActionListener? = null

    /**
     * Swaps the pointer to a hand while hovering. Returning true consumes the hover event, so no
     * other hover handling on that view runs.
     */
    private fun setHoverListener(view: View) {
        view.setOnHoverListener { _, _ ->
            view.pointerIcon = PointerIcon.getSystemIcon(view.context, PointerIcon.TYPE_HAND)
            true
        }
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // Computed once and shared by every badge below; it is null when nobody is logged in,
        // which suppresses all badges.
        val stats = if (user != null) {
            UserUtils.stats(user, context)
        } else {
            null
        }

        // Counts are only shown once a complete sync has finished
        val shouldHideCounts = syncStatus.lastCompleteSyncTimestamp == null

        visibility = View.VISIBLE

        // Each bind appends buttons, so without this clear a second bind would show every button
        // twice.
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }

        additionalButtonsView.addButton(R.string.myTours, AppR.drawable.ic_tour_alt_24dp)
            .apply {
                setOnClickListener { openRoutes() }
                // A badge is set only when all three conditions hold. For example, with stats
                // present but lastCompleteSyncTimestamp null, no badge call is made.
                if (!shouldHideCounts && user != null && stats != null) {
                    BadgeUtils.setBadgeCount(this, stats.toursCount)
                }

                setHoverListener(this)
            }

        additionalButtonsView.addButton(R.string.myPlans, AppR.drawable.ic_tourplanner_24dp)
            .apply {
                setOnClickListener { openPlans() }
                if (!shouldHideCounts && user != null && stats != null) {
                    BadgeUtils.setBadgeCount(this, stats.plansCount)
                }

                setHoverListener(this)
            }

        additionalButtonsView.addButton(R.string.community_myTracks, AppR.drawable.ic_menu_record_selected_24dp)
            .apply {
                setOnClickListener { openTracks() }
                if (!shouldHideCounts && user != null && stats != null) {
                    BadgeUtils.setBadgeCount(this, stats.tracksCount)
                }

                setHoverListener(this)
            }

        additionalButtonsView.addButton(R.string.community_myPois, AppR.drawable.ic_marker_alt_24dp)
            .apply {
                setOnClickListener { openPois() }
                if (!shouldHideCounts && user != null && stats != null) {
                    BadgeUtils.setBadgeCount(this, stats.poisCount)
                }

                setHoverListener(this)
            }

        // Everything in this block needs a user, both for the permission lookups and for the
        // per-user counts.
        if (user != null) {
            // Two gates: the dms__enabled resource flag and CREATE_OF permission on facilities.
            // Either one failing leaves the button out.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                val userFacilityPermissions = UserUtils.permissions(user, OoiType.FACILITY)
                if (userFacilityPermissions.contains(Permission.CREATE_OF)) {
                    additionalButtonsView.addButton(R.string.facilityLocations, AppR.drawable.ic_guidepost_24dp)
                        .apply {
                            setOnClickListener { openFacilities() }
                            if (!shouldHideCounts && stats != null) {
                                BadgeUtils.setBadgeCount(this, stats.facilityLocationsCount)
                            }
                        }
                }
            }

            // Same two-step gate as facilities, but checked against task permissions, so a user
            // can get either button without the other.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                val userTaskPermissions = UserUtils.permissions(user, OoiType.TASK)
                if (userTaskPermissions.contains(Permission.CREATE_OF)) {
                    additionalButtonsView.addButton(R.string.filter_facilityTasks, AppR.drawable.ic_checkbox_checked)
                        .apply {
                            setOnClickListener { openFacilityTasks() }
                            if (!shouldHideCounts && stats != null) {
                                BadgeUtils.setBadgeCount(this, stats.facilityTasksCount)
                            }
                        }
                }
            }

            // Conditions and images need no permission; any logged-in user gets both.
            additionalButtonsView.addButton(R.string.conditions, AppR.drawable.ic_current_condition_24dp)
                .apply {
                    setOnClickListener { openConditions() }
                    if (!shouldHideCounts && stats != null) {
                        BadgeUtils.setBadgeCount(this, stats.conditionsCount)
                    }

                    setHoverListener(this)
                }

            additionalButtonsView.addButton(R.string.community_myImages, AppR.drawable.ic_image_24dp)
                .apply {
                    setOnClickListener { openImages() }
                    if (!shouldHideCounts && stats != null) {
                        BadgeUtils.setBadgeCount(this, stats.imagesCount)
                    }

                    setHoverListener(this)
                }
        }

        val downloadSupportAvailable = DownloadSupport.isAvailable(context)
        // && binds tighter than ||, so this reads: download support, or an offline user, or
        // (destination app and offline both enabled). Example: destination app on, offline off, no
        // download support, not an offline user gives no button.
        if (downloadSupportAvailable || OfflineUtils.isOfflineUser(user) || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)) {
            // The downloads button never gets a count badge.
            additionalButtonsView.addButton(R.string.my_downloads, AppR.drawable.ic_download_24dp)
                .setOnClickListener { openDownloads() }
        }

        // Applied after all buttons exist, so the divider covers whichever set was added this
        // time; the 16dp inset is converted to pixels for the current display.
        additionalButtonsView.setDividerDecoration(
            AppR.color.oa_gray_divider,
            R.color.oa_white,
            DisplayUtils.dpToPx(context, 16f)
        )

        // Gives the whole card the hand pointer as well as the individual buttons.
        setHoverListener(this)
    }

    /**
     * Intentionally empty: this card is driven only by user data and sync status, not by the
     * for-you answer.
     */
    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
    }

    /**
     * Each open* method follows the same order: record the tracking event first, then forward the
     * matching action if a listener is set.
     */
    private fun openRoutes() {
        Tracking.trackEvent("routes")
        listener?.onAction(MyPageAction.OPEN_ROUTES)
    }

    private fun openTracks() {
        Tracking.trackEvent("tracks")
        listener?.onAction(MyPageAction.OPEN_TRACKS)
    }

    private fun openPois() {
        Tracking.trackEvent("pois")
        listener?.onAction(MyPageAction.OPEN_POIS)
    }

    private fun openFacilities() {
        Tracking.trackEvent("facilities")
        listener?.onAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
    }

    private fun openFacilityTasks() {
        Tracking.trackEvent("facilityTasks")
        listener?.onAction(MyPageAction.OPEN_FACILITY_TASKS)
    }

    private fun openConditions() {
        Tracking.trackEvent("conditions")
        listener?.onAction(MyPageAction.OPEN_CONDITIONS)
    }

    private fun openImages() {
        Tracking.trackEvent("images")
        listener?.onAction(MyPageAction.OPEN_IMAGES)
    }

    private fun openPlans() {
        Tracking.trackEvent("plans")
        listener?.onAction(MyPageAction.OPEN_PLANS)
    }

    private fun openDownloads() {
        // The tracking key "offline_content" differs from the action name, so event names cannot
        // be derived from the MyPageAction values.
        Tracking.trackEvent("offline_content")
        listener?.onAction(MyPageAction.OPEN_DOWNLOADS)
    }

}
