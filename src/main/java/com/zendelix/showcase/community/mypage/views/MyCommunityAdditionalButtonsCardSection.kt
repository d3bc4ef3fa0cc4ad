/*
 * Shows a community card whose buttons depend on whether a user is logged in, so bind clears and
 * rebuilds them on every call and keeps the card visible. Challenges depend on a boolean resource,
 * social groups always appear, team activities appear only with a user, and pro benefits appear
 * only without one. Each click is tracked and sent to the listener as a MyPageAction. For example,
 * with challenges and pro enabled and a matching package, a logged-out user sees challenges,
 * groups and pro benefits, while a logged-in user sees challenges, groups and team activities.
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
import com.zendelix.showcase.membership.ProFeatures
import com.zendelix.showcase.formatting.ValueFormatter

class MyCommunityAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : CardSection(context, attrs), MyPageSection {

    private var listener: MyPageActionListener? = null

    init {
        this.visibility = View.GONE
        header.text = context.getString(R.string.community_myCommunity)
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, user: User?, syncStatus: SyncStatus) {
        // Shown even when user is null, unlike the account and activity cards.
        visibility = View.VISIBLE

        // Rebuild the buttons because they depend on login status
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }

        // Read from resources on each bind.
        if (context.resources.getBoolean(R.bool.challenges__enabled)) {
            // Challenges button
            additionalButtonsView.addButton(R.string.challenges, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_challenges_24dp).apply {
                setOnClickListener { onChallengesClick(user) }
            }
        }

        // Social groups button
        additionalButtonsView.addButton(R.string.community_socialGroups, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_social_groups_24dp).apply {
            setOnClickListener { onGroupsClick() }
        }

        // Team activities button
        if (user != null) {
            additionalButtonsView.addButton(R.string.community_teamActivities, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_teamactivity_24dp).apply {
                setOnClickListener { onTeamActivitiesClick() }
            }
        }

        if (user == null) {
            // PRO benefits button
            if (ProFeatures.isEnabled(context) && context.getString(de.alpstein.alpregio.Schwarzwald.R.string.oa_app_package_name) == context.packageName) {
                additionalButtonsView.addButton(R.string.pro_benefits, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_pro_checked_24dp)
                    .apply {
                        setOnClickListener { onProBenefitsClick() }
                    }
            }
        }

        // The decoration is set again after every rebuild.
        additionalButtonsView.setDividerDecoration(
            de.alpstein.alpregio.Schwarzwald.R.color.oa_gray_divider,
            R.color.oa_white,
            DisplayUtils.dpToPx(context, 16f)
        )
    }

    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
        // Nothing interesting here for this section
    }

    private fun onChallengesClick(user: User?) {
        Tracking.trackEvent("challenges")

        // A logged-in user gets OPEN_CHALLENGES; without one, OPEN_ALL_CHALLENGES is sent.
        listener?.onAction(if (user != null) MyPageAction.OPEN_CHALLENGES else MyPageAction.OPEN_ALL_CHALLENGES)
    }

    private fun onGroupsClick() {
        Tracking.trackEvent("groups")

        listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
    }

    private fun onTeamActivitiesClick() {
        // The tracking event name differs from the button and action names.
        Tracking.trackEvent("joint_trips")

        listener?.onAction(MyPageAction.OPEN_TEAM_ACTIVITIES)
    }

    private fun onProBenefitsClick() {
        Tracking.trackEvent("benefits")

        listener?.onAction(MyPageAction.OPEN_PRO_BENEFITS)
    }
}
