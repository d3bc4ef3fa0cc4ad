/*
 * Finds the app's folder inside the shared public pictures directory, named after the app's name
 * string. It returns null when external storage isn't mounted, and can create the folder first.
 */
package com.zendelix.showcase.content.imagegallery

import android.os.Environment
import androidx.fragment.app.Fragment
import de.alpstein.alpregio.Schwarzwald.R
import java.io.File

object ImageGalleryFiles {

    /**
     * The gallery folder the app saves photos to, made when [create] is true; null without shared
     * storage.
     */
    @JvmStatic
    @Suppress("DEPRECATION") // The public pictures folder is where the gallery looks.
    fun getStorageDirectory(fragment: Fragment, create: Boolean): File? {
        // Only MEDIA_MOUNTED passes, so read-only or missing storage both give null.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return null
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fragment.getString(R.string.app_name))
        // The result of mkdirs() isn't checked. The folder is returned even if it couldn't be
        // made, and with create false it may not exist, so callers that need it must check.
        if (create) folder.mkdirs()
        return folder
    }
}
