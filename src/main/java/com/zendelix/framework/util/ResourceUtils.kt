/*
 * Looks up resources by name at run time, only among those of the context's own package.
 */
package com.zendelix.framework.util

import android.content.Context

object ResourceUtils {

    /** The id of the app's resource of [type] named [name]; 0 when the build has none. */
    @JvmStatic
    fun getResourceId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
