/*
 * Defines what the my page fragment needs from each part: a click listener and two binds. The main
 * bind runs on every user or sync change. The for-you bind runs with each for-you answer.
 */
package com.zendelix.showcase.community.mypage

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.formatting.ValueFormatter

/** A part of the my page: shows the signed-in user's data, or a guest's, and reports clicks. */
interface MyPageSection {

    fun setListener(listener: MyPageActionListener?)

    /** Shows [user], null for a guest, as of [syncStatus]. */
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, user: User?, syncStatus: SyncStatus)

    fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, forYouAnswer: ForYouAnswer?)
}
