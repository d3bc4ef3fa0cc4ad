package com.zendelix.sdk.api.sync

/**
 * Where the sync of the repositories stands.
 *
 * @property lastCompleteSyncTimestamp when a sync last completed, null before the first.
 */
class SyncStatus(val lastCompleteSyncTimestamp: String?, val isRunning: Boolean)
