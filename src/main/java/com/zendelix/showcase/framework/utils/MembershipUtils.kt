/*
 * Decides pro access from the membership's isProUser flag alone.
 */
package com.zendelix.showcase.framework.utils

import com.zendelix.sdk.objects.ooi.verbose.User

object MembershipUtils {

    /** Whether [membership] gives the pro features: a paid pro membership. */
    @JvmStatic
    fun hasProAccess(membership: User.Membership): Boolean = membership.isProUser
}
