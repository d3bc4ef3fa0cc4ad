package com.zendelix.sdk.modules

import com.zendelix.sdk.objects.community.authentication.Session

/**
 * The community part of the SDK: the signed-in user.
 */
object CommunityModule {

    fun user(): User = User

    object User {
        /**
         * The session of the signed-in user, null while signed out. Sign-in sets it, sign-out clears it.
         */
        @Volatile
        var activeSession: Session? = null
            internal set
    }
}
