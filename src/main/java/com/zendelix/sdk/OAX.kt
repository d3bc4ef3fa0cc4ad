package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.modules.CommunityModule

/**
 * Entry point to the SDK's modules for one application.
 */
class OAX(context: Context) {

    val context: Context = context.applicationContext ?: context

    fun community(): CommunityModule = CommunityModule
}
