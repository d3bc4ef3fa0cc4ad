/*
 * True only for a signed-in user whose membership has pro access; a null user or null membership
 * gives false.
 */
package com.zendelix.showcase.offline

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.utils.MembershipUtils

object OfflineUtils {

    /** Whether [user] may keep content offline, a part of the paid membership. */
    @JvmStatic
    fun isOfflineUser(user: User?): Boolean = user?.membership?.let(MembershipUtils::hasProAccess) == true
}
