package com.zendelix.sdk.api.sync.diff

/** The outcome of merging one key: the patches to apply, and the winning value and timestamp. */
data class MergeResult<T>(val patches: List<SyncPatch>, val value: T?, val timestamp: String)
