package com.zendelix.showcase.offline

import com.zendelix.sdk.objects.ooi.verbose.User

object OfflineUtils {

    /** Whether [user] may keep content offline, a part of the paid membership. */
    @JvmStatic
    fun isOfflineUser(user: User?): Boolean = user?.membership?.isProUser == true
}
