/*
 * Writes and finds log files in a logs folder inside the app's files directory. append and the
 * companion lookups build the same path, so a file that append wrote is the one getLogFile
 * returns. Both lookups give null until the folder exists.
 */
package com.zendelix.sdk.logging

import android.content.Context
import java.io.File

/** Names the file [logFileName] in the app's log folder, and [append]s to it. */
class FileLogger(val logFileName: String) : Logger() {

    /** Appends [line] to the file, making the log folder if there is none. */
    fun append(context: Context, line: String) = File(context.filesDir, "logs").apply { mkdirs() }.resolve(logFileName).appendText("$line\n")

    companion object {
        /** The folder of the log files; null before any was written. */
        @JvmStatic
        fun getLogFolder(context: Context): File? = File(context.filesDir, "logs").takeIf { it.isDirectory }

        /** The log file named [fileName]; null while it does not exist. */
        @JvmStatic
        fun getLogFile(context: Context, fileName: String): File? = getLogFolder(context)?.let { File(it, fileName) }?.takeIf { it.exists() }
    }
}
