/*
 * Builds a launcher intent whose module extra is the link; MainActivity opens the community module
 * for a name it doesn't know.
 */
package com.zendelix.showcase

import android.content.Context
import android.content.Intent

object IntentFactory {

    /** Opens the launcher on the module that [link] names. */
    @JvmStatic
    fun createLinkIntent(context: Context, link: String): Intent =
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_MODULE, link)
}
