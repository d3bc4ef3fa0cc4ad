/*
 * Gives the id the sync uses for a user, null whenever the user's id is.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.objects.ooi.verbose.User

object SyncUtils {

    /**
     * The id under which the backend keeps [user]'s data, their member id.
     */
    @JvmStatic
    fun getBackendId(user: User): String? = user.id
}
