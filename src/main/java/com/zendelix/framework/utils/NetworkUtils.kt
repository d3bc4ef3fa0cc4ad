/*
 * Passes the app's online check straight to the SDK's ConnectivityUtils.
 */
package com.zendelix.framework.utils

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

object NetworkUtils {

    /** Whether a network is connected. */
    @JvmStatic
    fun isOnline(context: Context): Boolean = ConnectivityUtils.isNetworkAvailable(context)
}
