/*
 * Reads the pro__enabled boolean resource, so the answer is fixed per build and resource
 * configuration.
 */
package com.zendelix.showcase.membership

import android.content.Context
import de.alpstein.alpregio.Schwarzwald.R

object ProFeatures {

    /** Whether this build offers the pro membership. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.pro__enabled)
}
