/*
 * Turns app files into content URIs through the app's FileProvider. It wraps a send intent for one
 * or several files in a chooser that grants read access to those URIs.
 */
package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Intents that share the app's files through its file provider. */
object FileShareHelper {

    /** A chooser to send [files]; null when one of them can't be shared. */
    @JvmStatic
    fun createChooserIntent(context: Context, files: List<File>, title: String): Intent? {
        // The return inside the lambda leaves the whole function. So if one file can't be mapped,
        // the result is null and nothing is shared, not a partial list.
        val uris = ArrayList(files.map { uri(context, it) ?: return null })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        return chooser(intent, title)
    }

    /** A chooser to send [file] as [mimeType]; null when it can't be shared. */
    @JvmStatic
    fun createChooserIntent(context: Context, file: File, mimeType: String?, title: String): Intent? {
        val intent = Intent(Intent.ACTION_SEND).setType(mimeType ?: "*/*").putExtra(Intent.EXTRA_STREAM, uri(context, file) ?: return null)
        return chooser(intent, title)
    }

    private fun uri(context: Context, file: File): Uri? = try {
        // The authority must match the one the provider is declared with. getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths, and that
        // becomes null here.
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun chooser(intent: Intent, title: String) =
        Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title)
}
