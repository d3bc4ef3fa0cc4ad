/*
 * Shows a card of account buttons on the my-page screen, but only to a logged-in user. The buttons
 * are built once, inside the callback of an asynchronous purchase-count request, and later binds
 * leave them as they are. The set depends on ProFeatures, on whether the count is positive, and on
 * an optional support URL string resource. Clicks are tracked and then passed to the listener as
 * MyPageAction values, except support, which opens the URL in an outside app.
 */
package com.zendelix.showcase.community.mypage.views

import com.zendelix.framework.util.DisplayUtils
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Toast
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
import com.zendelix.framework.util.ResourceUtils
import com.zendelix.showcase.membership.ProFeatures
import com.zendelix.showcase.formatting.ValueFormatter
import java.net.URI
import java.net.URISyntaxException

class MyAccountAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : CardSection(context, attrs), MyPageSection {

    /**
     * Set through setListener; while it is null, a click is still tracked but no action is sent.
     */
    private var listener: MyPageActionListener? = null

    init {
        // Stays hidden until bind receives a non-null user.
        this.visibility = View.GONE
        header.text = context.getString(R.string.community_myAccount)
    }

    override fun setListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    /**
     * A null user only hides the card; buttons added earlier are not removed, so they show again
     * on the next bind with a user.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, user: User?, syncStatus: SyncStatus) {
        if (user == null) {
            // Not logged in. Never mind.
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // Skips a second purchase request once buttons exist.
        if (additionalButtonsView.childCount > 0) {
            // Already initialized
            return
        }

        val purchaseRepository = RepositoryManager.instance(context).purchases

        // The buttons are added once the purchase count has been loaded
        purchaseRepository.getCountRequest().async { count ->
            // Already initialized
            if (additionalButtonsView.childCount > 0) return@async

            val isPro = ProFeatures.isEnabled(context)
            // A null count is treated like zero, so no purchases button appears until a count
            // above 0 arrives.
            val hasPurchases = count != null && count > 0

            // Buttons appear in a fixed order: payments, purchases, benefits, support. For
            // example, a pro user with 3 purchases and a valid support URL gets four buttons.
            if (isPro) {
                additionalButtonsView.addButton(R.string.community_myPayments, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_business_card_24dp)
                    .setOnClickListener { onPaymentsClick() }
            }
            if (hasPurchases) {
                additionalButtonsView.addButton(R.string.community_purchases, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_shopping_cart_24dp)
                    .setOnClickListener { onPurchasesClick() }
            }
            if (isPro) {
                additionalButtonsView.addButton(R.string.pro_benefits, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_pro_checked_24dp)
                    .setOnClickListener { onBenefitsClick() }
            }

            // The string is looked up by name, and an id of 0 is taken to mean it does not exist.
            val supportUrlId: Int =
                ResourceUtils.getResourceId(context, "support__general_url", "string")
            if (supportUrlId != 0) {
                val supportUrl = resources.getString(supportUrlId)
                if (supportUrl.isNotEmpty()) {
                    try {
                        // Parsed only to validate the URL; the result is discarded, and a
                        // URISyntaxException leaves out the support button.
                        URI(supportUrl)

                        additionalButtonsView.addButton(R.string.pro_support_title, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_question_mark_alt_24dp)
                            .setOnClickListener { onSupportClick(supportUrl) }
                    } catch (ex: URISyntaxException) {
                        // Invalid URL, no support button
                    }
                }
            }

            // If no button was added (not pro, no purchases, no usable URL), childCount stays 0,
            // so the next bind sends the purchase request again.
            additionalButtonsView.setDividerDecoration(
                de.alpstein.alpregio.Schwarzwald.R.color.oa_gray_divider,
                R.color.oa_white,
                DisplayUtils.dpToPx(context, 16f)
            )
        }
    }

    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: ValueFormatter,
        forYouAnswer: ForYouAnswer?
    ) {
        // Nothing interesting here for this section
    }

    private fun onPaymentsClick() {
        Tracking.trackEvent("payments")

        listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
    }

    private fun onPurchasesClick() {
        Tracking.trackEvent("purchases")

        listener?.onAction(MyPageAction.OPEN_PURCHASES)
    }

    private fun onBenefitsClick() {
        Tracking.trackEvent("benefits")

        listener?.onAction(MyPageAction.OPEN_PRO_BENEFITS)
    }

    /**
     * The URL was validated as a java.net.URI before the button was added, and is parsed again
     * here as an Android Uri for the view intent.
     */
    private fun onSupportClick(supportUrl: String) {
        Tracking.trackEvent("support")

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // Thrown when no installed app handles ACTION_VIEW for this URI; a long toast is shown
            // instead.
            Toast.makeText(context, com.zendelix.skyline.R.string.unknown, Toast.LENGTH_LONG).show()
        }
    }
}
