/*
 * Shows a collections card that is always visible, with a My Map button, a collections button and,
 * when For You data has been bound, a For You button. bind and bindForYou each save their argument
 * and call rebuildButtons, which clears the buttons and adds them again from the stored user and
 * forYouAnswer. That way, whichever call comes second still sees the value the other one set.
 * Badges show only after a complete sync has been recorded.
 */
package com.zendelix.showcase.community.mypage.views

import com.zendelix.framework.util.DisplayUtils
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Tracking
import com.zendelix.showcase.cards.CardSection
import com.zendelix.showcase.helpers.BadgeUtils
import com.zendelix.showcase.helpers.UserUtils
import com.zendelix.showcase.formatting.ValueFormatter

class MyBookmarksAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : CardSection(context, attrs), MyPageSection {

    private var listener: MyPageActionListener? = null
    /**
     * Saved by bind so that bindForYou can rebuild with the last known login state.
     */
    private var user: User? = null
    /**
     * Saved by bindForYou; a non-null value adds the For You button.
     */
    private var forYouAnswer: ForYouAnswer? = null

    init {
        this.visibility = View.GONE
        header.text = context.getString(R.string.community_myCollections)
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, user: User?, syncStatus: SyncStatus) {
        this.user = user
        rebuildButtons(user)
    }

    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
        this.forYouAnswer = forYouAnswer
        rebuildButtons(user)
    }

    /**
     * Runs on every bind and bindForYou, with or without a user, so the card never hides itself.
     */
    private fun rebuildButtons(user: User?) {
        visibility = View.VISIBLE
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }

        val repositoryManager = RepositoryManager.instance(context)
        // Reads the sync manager's current live-data value instead of bind's syncStatus argument;
        // no value or no completed sync counts as not synced.
        val noSync = repositoryManager.getSyncManager().syncStatusLiveData.value?.lastCompleteSyncTimestamp == null

        // "My Map" button and counter.
        val button = additionalButtonsView.addButton(R.string.myMap, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_my_map_24dp).apply {
            // The My Map button is shown even without a user.
            setOnClickListener { onMyMapClick() }
        }
        if (!noSync) {
            // The count arrives asynchronously and is written onto this button's badge once it is
            // loaded.
            repositoryManager.getMyMap().getCountRequest().async {
                // Update the badge
                BadgeUtils.setBadgeCount(button, it)
            }
        }

        // Basket listing button and counter
        val basketsButton = additionalButtonsView.addButton(R.string.collections, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_bookmark_24dp).apply {
            // The user is captured when the buttons are built, so the action chosen on click
            // follows the login state at the last rebuild.
            setOnClickListener { onCollectionsClick(user) }
        }
        // The badge uses the list count from the user's stats, so a logged-out or unsynced card
        // shows no collections badge.
        if (!noSync && user != null) {
            BadgeUtils.setBadgeCount(
                basketsButton,
                UserUtils.stats(user, basketsButton.context).listsCount
            )
        }

        // The For You button never gets a badge.
        if (forYouAnswer != null) {
            // "For You" button but no badge

            additionalButtonsView.addButton(R.string.community_foryou, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_thumbs_up_active).apply {
                setOnClickListener { onForYouClick() }
            }
        }

        // The decoration is set again on every rebuild, after the buttons have been added.
        additionalButtonsView.setDividerDecoration(
            de.alpstein.alpregio.Schwarzwald.R.color.oa_gray_divider,
            R.color.oa_white,
            DisplayUtils.dpToPx(context, 16f)
        )
    }

    private fun onMyMapClick() {
        Tracking.trackEvent("my_map")

        listener?.onAction(MyPageAction.OPEN_BASKET_MY_MAP)
    }

    private fun onCollectionsClick(user: User?) {
        Tracking.trackEvent("collections")

        // A logged-in user opens their own collections; otherwise the recommended collections
        // open.
        listener?.onAction(if (user != null) MyPageAction.OPEN_BASKETS else MyPageAction.OPEN_BASKET_RECOMMENDED)
    }

    private fun onForYouClick() {
        Tracking.trackEvent("forYou")

        listener?.onAction(MyPageAction.OPEN_FOR_YOU)
    }
}
