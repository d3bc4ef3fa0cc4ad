/*
 * Maps the two pack-database broadcast actions to onStarted and onFinished, passing on the
 * pack_database_error extra. Register the receiver with createIntentFilter, which matches both
 * actions. Any other action is ignored.
 */
package com.zendelix.showcase.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Hears PackDatabaseService start and finish packing the map database. */
abstract class PackDatabaseReceiver : BroadcastReceiver() {

    abstract fun onStarted()

    /** [error] is null when packing succeeded. */
    abstract fun onFinished(error: String?)

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            STARTED -> onStarted()
            // A missing extra reads as null, which means packing succeeded.
            FINISHED -> onFinished(intent.getStringExtra("pack_database_error"))
        }
    }

    companion object {
        private const val STARTED = "com.zendelix.offline.PACK_DATABASE_STARTED"
        private const val FINISHED = "com.zendelix.offline.PACK_DATABASE_FINISHED"

        @JvmStatic
        fun createIntentFilter() = IntentFilter(STARTED).apply { addAction(FINISHED) }
    }
}
