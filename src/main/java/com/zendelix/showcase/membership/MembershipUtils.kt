/*
 * Gates the membership page on the build's pro flag alone, whatever the user's sign-in or
 * membership.
 */
package com.zendelix.showcase.membership

import android.content.Context

object MembershipUtils {

    /** Whether the membership page is offered: where this build offers the pro membership. */
    @JvmStatic
    fun isMembershipAvailable(context: Context): Boolean = ProFeatures.isEnabled(context)
}
