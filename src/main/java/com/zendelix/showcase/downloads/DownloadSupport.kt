/*
 * Reports download support as whether the app-specific external files folder exists;
 * getExternalFilesDir(null) is null when storage is unavailable.
 */
package com.zendelix.showcase.downloads

import android.content.Context

object DownloadSupport {

    /** Whether this device has the app's storage for downloads. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = context.getExternalFilesDir(null) != null
}
