/*
 * Shows a card with two fixed buttons, recently viewed and contributions, to logged-in users only.
 * The buttons are added synchronously on the first bind with a user and then kept. A bind without
 * a user hides the card. Each click is tracked and then sent to the listener as a MyPageAction.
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
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Tracking
import com.zendelix.showcase.cards.CardSection
import com.zendelix.showcase.formatting.ValueFormatter

class MyActivityAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : CardSection(context, attrs), MyPageSection {

    /**
     * While this is null, clicks are tracked but no action is sent.
     */
    private var listener: MyPageActionListener? = null

    init {
        // Hidden until bind receives a non-null user.
        this.visibility = View.GONE
        header.text = context.getString(R.string.community_myActivity)
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, user: User?, syncStatus: SyncStatus) {
        // Only hides the card; buttons already built stay in place for a later bind with a user.
        if (user == null) {
            // Not logged in. Never mind.
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // No async call. Later binds with a user keep the buttons as they are.
        if (additionalButtonsView.childCount > 0) {
            // Already initialized
            return
        }

        additionalButtonsView.addButton(R.string.basket_recently_viewed, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_clock_24dp)
            .setOnClickListener { onRecentlyViewedClick() }
        additionalButtonsView.addButton(R.string.contributions, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_comment_24dp)
            .setOnClickListener { onContributionsClick() }

        // The divider decoration is applied after both buttons exist, and only once, because later
        // binds return early.
        additionalButtonsView.setDividerDecoration(
            de.alpstein.alpregio.Schwarzwald.R.color.oa_gray_divider,
            R.color.oa_white,
            DisplayUtils.dpToPx(context, 16f)
        )
    }

    /**
     * Has no effect, so the For You data never changes this card.
     */
    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
        // Nothing interesting here for this section
    }

    private fun onRecentlyViewedClick() {
        Tracking.trackEvent("recently_viewed")

        listener?.onAction(MyPageAction.OPEN_RECENTLY_VIEWED)
    }

    private fun onContributionsClick() {
        Tracking.trackEvent("contributions")

        // The contributions button maps to OPEN_COMMENTS.
        listener?.onAction(MyPageAction.OPEN_COMMENTS)
    }
}
