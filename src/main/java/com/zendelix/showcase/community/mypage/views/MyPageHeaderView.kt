/*
 * Renders the top of the personal page. It shows either a profile header for a logged-in user or a
 * sign-up prompt when the user is null. The constructor inflates the layout and looks up every
 * child view once. bind() then switches visibility between the two groups and fills in the name,
 * membership icon and counts. Follower and following counts arrive through async repository
 * requests, while the track, route and collection counts come synchronously from UserUtils.stats.
 * Until a complete sync has finished, every count shows a hyphen instead of a number. Taps are
 * turned into MyPageAction values for the listener, and cachedProfileImageId keeps repeated binds
 * from reloading an unchanged avatar.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.google.android.material.card.MaterialCardView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.Schwarzwald.R as AppR
import com.zendelix.showcase.helpers.UserUtils
import com.zendelix.showcase.formatting.ValueFormatter

class MyPageHeaderView : ConstraintLayout, MyPageSection {

    /**
     * All child references are nullable because findViewById returns null when the inflated layout
     * lacks that id. Every use below goes through a safe call, so a layout can omit any of them
     * without crashing.
     */
    val welcomeText: TextView?
    val usernameLayout: ViewGroup?
    val usernameText: TextView?
    val userImage: ImageView?
    val followerLayout: ViewGroup?
    val followerCountText: TextView?
    val followingLayout: ViewGroup?
    val followingCountText: TextView?
    val statsLayout: ViewGroup?
    val tracksLayout: ViewGroup?
    val tracksCountText: TextView?
    val routesLayout: ViewGroup?
    val routesCountText: TextView?
    val collectionsLayout: ViewGroup?
    val collectionsCountText: TextView?
    val statisticsButton: SelectionButton?
    val signupCard: MaterialCardView?
    val signupButton: StandardButton?

    private var listener: MyPageActionListener? = null
    /**
     * Holds the object id of the last avatar request; it is compared in loadProfileImage to skip
     * redundant Glide loads across binds.
     */
    private var cachedProfileImageId: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, AppR.layout.view_my_page_header, this)

        welcomeText = findViewById(AppR.id.welcome_text)
        usernameLayout = findViewById(AppR.id.layout_username)
        usernameText = findViewById(AppR.id.text_username)
        userImage = findViewById(AppR.id.image_user)
        followerLayout = findViewById(AppR.id.layout_follower)
        followerCountText = findViewById(AppR.id.text_follower_count)
        followingLayout = findViewById(AppR.id.layout_following)
        followingCountText = findViewById(AppR.id.text_following_count)
        statsLayout = findViewById(AppR.id.stats_layout)
        tracksLayout = findViewById(AppR.id.layout_tracks)
        tracksCountText = findViewById(AppR.id.text_tracks_count)
        routesLayout = findViewById(AppR.id.layout_routes)
        routesCountText = findViewById(AppR.id.text_routes_count)
        collectionsLayout = findViewById(AppR.id.layout_collections)
        collectionsCountText = findViewById(AppR.id.text_collections_count)
        statisticsButton = findViewById(AppR.id.selection_button_my_statistics)
        signupCard = findViewById(AppR.id.signup_card)
        signupButton = findViewById(AppR.id.button_signup)

        // Hidden until bind runs; isSaveEnabled lets the view take part in the framework's
        // instance-state saving.
        visibility = View.GONE
        isSaveEnabled = true
    }

    /**
     * Loads when nothing is cached or the id changed. Example: cached "a" and new "a" skips the
     * request, while cached "a" and new "b" loads "b". When imageObjectId is null, the cache stays
     * null, so every bind issues the request again.
     */
    private fun loadProfileImage(glide: GlideRequests, imageView: ImageView, imageObjectId: String?) {
        // Only reload when the profile image changed
        if (cachedProfileImageId == null || cachedProfileImageId != imageObjectId) {
            cachedProfileImageId = imageObjectId

            // The default avatar serves as both placeholder and error image, and circleCrop
            // renders it round.
            glide.load(
                OAImage.builder(imageObjectId).smallSquare().build()
            ).placeholder(AppR.drawable.user_profile_image_default)
                .error(AppR.drawable.user_profile_image_default)
                .circleCrop()
                .into(imageView)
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
        visibility = View.VISIBLE

        // Provides the follower and following count requests used only in the logged-in branch.
        val manager = RepositoryManager.instance(context)
        // Counts are only shown once a complete sync has finished
        val shouldHideCounts = syncStatus.lastCompleteSyncTimestamp == null

        // Runs for logged-in and logged-out states alike; only the id passed in differs.
        userImage?.let { loadProfileImage(glideRequests, it, UserUtils.userIdObject(user)?.id) }

        if (user != null) {
            val stats = UserUtils.stats(user, context)

            welcomeText?.visibility = View.GONE
            signupCard?.visibility = View.GONE
            followerLayout?.visibility = View.VISIBLE
            followingLayout?.visibility = View.VISIBLE
            usernameLayout?.visibility = View.VISIBLE
            // The statistics entry is hidden in destination-app builds and shown otherwise.
            statisticsButton?.visibility = if (context.resources.getBoolean(R.bool.destination_app__enabled)) {
                View.GONE
            } else {
                View.VISIBLE
            }

            statsLayout?.visibility = View.VISIBLE

            usernameLayout?.setOnClickListener { onProfileClick() }
            // Prefers a non-blank first name. For example, firstName "  " falls back to
            // UserUtils.displayName, and a null display name leaves the text empty.
            usernameText?.text = user.firstName?.takeIf { it.isNotBlank() } ?: UserUtils.displayName(user).orEmpty()
            val membership = user.membership
            // Pro-plus is tested first, so it wins over the pro icon. The final branch clears the
            // icon so a stale badge from an earlier bind does not remain.
            if (membership != null && UserUtils.isProPlus(membership)) {
                usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    AppR.drawable.ic_pro_plus_24dp,
                    0
                )
            } else if (user.membership?.isProUser() == true) {
                usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    AppR.drawable.ic_pro_24dp,
                    0
                )
            } else {
                usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }

            followerLayout?.setOnClickListener { onFollowersClick() }
            // The lambda receives the count when the request completes. A null result or hidden
            // counts both show the hyphen, and shouldHideCounts is the value captured when bind
            // ran.
            manager
                .socialFollowers
                .getCountRequest()
                .async {
                    followerCountText?.text = if (it == null || shouldHideCounts) {
                        context.getString(R.string.no_value_hyphen)
                    } else {
                        it.toString()
                    }
                }

            followingLayout?.setOnClickListener { onFollowingClick() }
            manager
                .socialFollowing
                .getCountRequest()
                .async {
                    followingCountText?.text = if (it == null || shouldHideCounts) {
                        context.getString(R.string.no_value_hyphen)
                    } else {
                        it.toString()
                    }
                }

            tracksLayout?.setOnClickListener { onTracksClick() }
            // These three counts come from the stats computed above and are set immediately,
            // unlike the async social counts.
            tracksCountText?.text = if (shouldHideCounts) {
                context.getString(R.string.no_value_hyphen)
            } else {
                stats.tracksCount.toString()
            }

            routesLayout?.setOnClickListener { onRoutesClick() }
            routesCountText?.text = if (shouldHideCounts) {
                context.getString(R.string.no_value_hyphen)
            } else {
                stats.toursCount.toString()
            }

            // The collections row shows listsCount but its tap sends OPEN_BASKETS.
            collectionsLayout?.setOnClickListener { onBasketsClick() }
            collectionsCountText?.text = if (shouldHideCounts) {
                context.getString(R.string.no_value_hyphen)
            } else {
                stats.listsCount.toString()
            }

            // One listener is shared by the arrow and the whole button, so tapping either opens
            // the statistics dashboard.
            statisticsButton?.let {
                val statisticsClickListener = OnClickListener { onStatisticsClick() }
                it.startImage = AppR.drawable.ic_statistics_24dp
                it.setEndImage(AppR.drawable.ic_arrowhead_right_24dp, statisticsClickListener)
                it.setOnClickListener(statisticsClickListener)
            }
        } else {
            // Logged out: profile views are hidden and the welcome text and sign-up card take
            // their place.
            followerLayout?.visibility = View.GONE
            followingLayout?.visibility = View.GONE
            usernameLayout?.visibility = View.GONE
            statsLayout?.visibility = View.GONE

            welcomeText?.visibility = View.VISIBLE
            signupCard?.visibility = View.VISIBLE
            signupButton?.setOnClickListener {
                // A tap while a sync is running is ignored; login opens only when no sync is in
                // progress.
                if (!syncStatus.isRunning) {
                    listener?.onAction(MyPageAction.OPEN_LOGIN)
                }
            }
        }
    }

    /**
     * Intentionally empty: the header depends only on user and sync data.
     */
    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
    }

    /**
     * These handlers only forward an action; with no listener set, a tap does nothing.
     */
    private fun onProfileClick() {
        listener?.onAction(MyPageAction.OPEN_PROFILE)
    }

    private fun onFollowersClick() {
        listener?.onAction(MyPageAction.OPEN_FOLLOWERS)
    }

    private fun onFollowingClick() {
        listener?.onAction(MyPageAction.OPEN_FOLLOWING)
    }

    private fun onTracksClick() {
        listener?.onAction(MyPageAction.OPEN_TRACKS)
    }

    private fun onRoutesClick() {
        listener?.onAction(MyPageAction.OPEN_ROUTES)
    }

    private fun onBasketsClick() {
        listener?.onAction(MyPageAction.OPEN_BASKETS)
    }

    private fun onStatisticsClick() {
        listener?.onAction(MyPageAction.OPEN_STATISTICS_DASHBOARD)
    }

}
