package com.zendelix.sdk.logging

import android.content.Context
import java.io.File

/** Writes to the file [logFileName] in the app's log folder. */
class FileLogger(val logFileName: String) : Logger() {

    companion object {
        /** The folder of the log files; null before any was written. */
        @JvmStatic
        fun getLogFolder(context: Context): File? = File(context.filesDir, "logs").takeIf { it.isDirectory }

        /** The log file named [fileName]; null while there is no log folder. */
        @JvmStatic
        fun getLogFile(context: Context, fileName: String): File? = getLogFolder(context)?.let { File(it, fileName) }
    }
}
