/*
 * Carries one change of the sync diff as a data class, so patches with equal op, path, value and
 * timestamp compare equal.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode

/** One change to apply to the other side: [op] on the value at [path], made at [timestamp]. */
data class SyncPatch(val op: PatchOp, val path: List<String>, val value: JsonNode?, val timestamp: String) {

    enum class PatchOp {
        SET,
        ADD,
        REMOVE,
        SET_ID_ARRAY_ORDER,
        SET_ID_ARRAY_VALUE,
        DELETE_ID_ARRAY_VALUE,
    }
}
