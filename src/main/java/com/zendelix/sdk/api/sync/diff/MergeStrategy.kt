/*
 * Reconciles one keyed JSON value from two sides ("left" and "right"), each carrying a string
 * timestamp. The result is a MergeResult holding the SyncPatch list, the winning value and the
 * winning timestamp. Every strategy compares timestamps as plain strings and prefers the newer
 * side. The preferred side decides which value wins, which elements are added or removed, and
 * which timestamp is stamped on every patch. The two array strategies return null when either side
 * is missing or not an array. The id-object strategy builds per-element patches through
 * changeArrayObjectsPatches and then, if needed, adds an order patch that is checked with
 * isInSameOrderAs.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

internal enum class MergeStrategy {
    TAKE_NEWEST,
    SET_MERGE,
    ID_OBJECT_ARRAY_MERGE;

    /**
     * Picks the implementation by enum constant. Only SET_MERGE and ID_OBJECT_ARRAY_MERGE can
     * yield null, and only on null or non-array input; TAKE_NEWEST always returns a result.
     */
    fun merge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        return when (this) {
            TAKE_NEWEST -> takeNewest(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
            SET_MERGE -> setMerge(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
            ID_OBJECT_ARRAY_MERGE -> idObjectArrayMerge(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
        }
    }

    private fun takeNewest(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode> {
        // Timestamps are compared lexicographically as strings, so they only order correctly if
        // their format sorts that way. Equal timestamps fall to the else branch, so right wins
        // ties: with "5" and "5" the right value is set.
        return if (rightTimestamp < leftTimestamp) {
            MergeResult(
                listOf(SyncPatch(SyncPatch.PatchOp.SET, path.plus(key), leftValue, leftTimestamp)),
                leftValue,
                leftTimestamp,
            )
        } else {
            MergeResult(
                listOf(SyncPatch(SyncPatch.PatchOp.SET, path.plus(key), rightValue, rightTimestamp)),
                rightValue,
                rightTimestamp,
            )
        }
    }

    private fun setMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        // Both sides must be JSON arrays. Otherwise a message goes to stderr and null is returned,
        // with no patch at all.
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .setMerge for a key that is not an array")
            return null
        }

        // Jackson JsonNode equality is by value, so elements are matched by content, and
        // duplicates within one array collapse into a single set entry.
        val leftSet = leftValue.toSet()
        val rightSet = rightValue.toSet()

        val leftAddItems = leftSet.subtract(rightSet)
        val rightAddItems = rightSet.subtract(leftSet)

        val patches = mutableListOf<SyncPatch>()

        // Left is preferred here. Example: left [1,2] and right [2,3] with left newer gives ADD 1
        // and REMOVE 3, both stamped with leftTimestamp.
        if (rightTimestamp < leftTimestamp) {
            leftAddItems.forEach {
                patches.add(SyncPatch(SyncPatch.PatchOp.ADD, path.plus(key), it, leftTimestamp))
            }
            rightAddItems.forEach {
                patches.add(SyncPatch(SyncPatch.PatchOp.REMOVE, path.plus(key), it, leftTimestamp))
            }

            // When both sets hold the same items, a single SET of the whole preferred array is
            // still emitted, so the result never has an empty patch list. The same happens when
            // the two arrays differ only in order or in duplicates.
            if (leftAddItems.isEmpty() && rightAddItems.isEmpty()) {
                patches.add(SyncPatch(SyncPatch.PatchOp.SET, path.plus(key), leftValue, leftTimestamp))
            }

            return MergeResult(
                patches,
                leftValue,
                leftTimestamp,
            )
        } else {
            // Mirror of the left branch: right is preferred (also on equal timestamps), its extra
            // items are added and left's extra items are removed.
            rightAddItems.forEach {
                patches.add(SyncPatch(SyncPatch.PatchOp.ADD, path.plus(key), it, rightTimestamp))
            }
            leftAddItems.forEach {
                patches.add(SyncPatch(SyncPatch.PatchOp.REMOVE, path.plus(key), it, rightTimestamp))
            }

            if (leftAddItems.isEmpty() && rightAddItems.isEmpty()) {
                patches.add(SyncPatch(SyncPatch.PatchOp.SET, path.plus(key), rightValue, rightTimestamp))
            }

            return MergeResult(
                patches,
                rightValue,
                rightTimestamp,
            )
        }
    }

    // Merge when the array is commutative (any order) but the elements are objects
    // Each object in the array should have the "id" key
    // Difference to .set(Merge): Should include patches to also add/remove Elements that should not set the whole array
    private fun idObjectArrayMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // Elements whose "id" is absent or JSON null are dropped from these lists. Other scalar
        // ids are turned into their text form, and list order follows array order.
        val leftIds = leftValue.mapNotNull { it.path("id").asText(null) }
        val rightIds = rightValue.mapNotNull { it.path("id").asText(null) }

        // Element-level patches (adds, changes, removes) come first; the order patch, if any, is
        // appended after them.
        val mergedResult =
            changeArrayObjectsPatches(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)

        val preferredPatches: MutableList<SyncPatch> = mergedResult?.patches?.toMutableList() ?: mutableListOf()

        val isLeftNewer = rightTimestamp < leftTimestamp

        val preferredLastTimestamp = if (isLeftNewer) leftTimestamp else rightTimestamp

        // When the id lists differ, add a SET_ID_ARRAY_ORDER patch unless the preferred order is already kept
        if (leftIds != rightIds) {
            if (isLeftNewer) {
                // No order patch is needed when the ids that right shares with left already appear
                // in left's order. Example: left [a,b,c] and right [a,c] need none, while right
                // [c,a] gets SET_ID_ARRAY_ORDER [a,b,c].
                if (!isInSameOrderAs(leftIds, rightIds)) {
                    val patch = SyncPatch(
                        SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                        path.plus(key),
                        ObjectMapper().valueToTree(leftIds),
                        preferredLastTimestamp,
                    )
                    preferredPatches.add(patch)
                }
                return MergeResult(
                    preferredPatches,
                    leftValue,
                    leftTimestamp,
                )
            } else {
                if (!isInSameOrderAs(rightIds, leftIds)) {
                    val patch = SyncPatch(
                        SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                        path.plus(key),
                        ObjectMapper().valueToTree(rightIds),
                        preferredLastTimestamp,
                    )
                    preferredPatches.add(patch)
                }
                return MergeResult(
                    preferredPatches,
                    rightValue,
                    rightTimestamp,
                )
            }
        } else {
            // Identical id lists in identical order need no order patch, so only the element
            // patches are returned.
            return if (isLeftNewer) {
                MergeResult(
                    preferredPatches,
                    leftValue,
                    leftTimestamp,
                )
            } else {
                MergeResult(
                    preferredPatches,
                    rightValue,
                    rightTimestamp,
                )
            }
        }
    }

    // Returns true if the elements of right that occur in left appear in the same order as in left
    private fun isInSameOrderAs(left: List<String>, right: List<String>): Boolean {
        // positions of right in left
        val remainingLeft: MutableList<String?> = left.toMutableList()
        // Each matched id blanks every slot in remainingLeft up to and including its match. Later
        // ids can then only match further right.
        val positionsInLeft = mutableListOf<Int>()

        var hasNotFoundOne = false

        for (id in right) {
            // indexOf skips the nulled slots, so a repeated id matches its next unused occurrence.
            val p = remainingLeft.indexOf(id)
            if (p != -1) {
                for (j in 0..p) {
                    remainingLeft[j] = null
                }
                positionsInLeft.add(p)
            } else {
                // The id is absent from the remaining part but present in left, so it sits earlier
                // than an id already matched; that means the order is broken. Ids that are not in
                // left at all are ignored. Example: with left [a,b,c] and right [c,a], c matches
                // at 2 and blanks 0..2, then a is only found before it.
                if (left.contains(id)) {
                    hasNotFoundOne = true
                }
            }
        }

        // The result is true only if no id was found out of place and the recorded positions rise.
        // For left [a,b,c] and right [a,x,c], positions are [0,2] and x is ignored.
        return !hasNotFoundOne && positionsInLeft == positionsInLeft.sorted()
    }

    private fun changeArrayObjectsPatches(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // Save the Objects in a map with key "id"
        val leftElements =
            leftValue.associateBy { it.path("id").asText("") }.toMutableMap().apply { remove("") }.toMap()
        // Both maps drop elements whose id is missing or empty, because asText("") turns a missing
        // id into "" and that key is removed. If two elements share an id, associateBy keeps the
        // last one.
        val rightElements =
            rightValue.associateBy { it.path("id").asText("") }.toMutableMap().apply { remove("") }.toMap()

        // Check for new elements ("id" key that only exists in the left/right objects)
        val isLeftNewer = rightTimestamp < leftTimestamp

        // By applying preferredTimestamp we basically say:
        // if lastPreffered has new Elements -> We will ADD them
        // if notPreffered has new Elements -> We will REMOVE them
        // if they have the same Element -> We check for differences
        val preferredTimestamp = if (isLeftNewer) leftTimestamp else rightTimestamp
        val preferredElements = if (isLeftNewer) leftElements else rightElements
        val notPreferredElements = if (isLeftNewer) rightElements else leftElements

        // Create ADD patches for all new Elements (ELements that are in preferred but not in notPreffered)
        val addPatches = preferredElements.keys.subtract(notPreferredElements.keys).mapNotNull {
            // The id comes from preferredElements, so the element is looked up on the preferred
            // side and the patch sets that side's full object.
            val element = if (isLeftNewer) leftElements[it] else rightElements[it]

            element?.let { el ->
                SyncPatch(
                    SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                    path.plus(key),
                    el,
                    preferredTimestamp,
                )
            }
        }

        // REMOVE Patches for all Elements that are not part of the preferred timestamps Elements
        val removePatches = notPreferredElements.keys.subtract(preferredElements.keys).mapNotNull {
            // A DELETE patch carries the non-preferred side's object for an id the preferred side
            // lacks, yet it still bears the preferred timestamp.
            val element = if (isLeftNewer) rightElements[it] else leftElements[it]

            element?.let { el ->
                SyncPatch(
                    SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE,
                    path.plus(key),
                    el,
                    preferredTimestamp,
                )
            }
        }

        // Check for differences in the objects with the same id
        val commonElements = rightElements.keys.intersect(leftElements.keys)
        // Objects with the same id are compared by deep JsonNode equality. Equal ones give no
        // patch; differing ones are replaced wholesale by the preferred side's object.
        val commonElementsPatches: List<SyncPatch> = commonElements.mapNotNull {
            val elementLeft = leftElements[it]
            val elementRight = rightElements[it]

            // just take the object that is the newest
            if (elementLeft == null || elementRight == null || elementLeft == elementRight) {
                null // Element is missing on one side or unchanged
            } else {
                if (isLeftNewer) {
                    SyncPatch(
                        SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                        path.plus(key),
                        elementLeft,
                        preferredTimestamp,
                    )
                } else {
                    SyncPatch(
                        SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                        path.plus(key),
                        elementRight,
                        preferredTimestamp,
                    )
                }
            }
        }

        val value = if (isLeftNewer) leftValue else rightValue
        val timestamp = if (isLeftNewer) leftTimestamp else rightTimestamp

        // Patches are ordered adds first, then changes to shared ids, then removals. The preferred
        // array and timestamp are returned unchanged as the merged value.
        return MergeResult(listOf(addPatches, commonElementsPatches, removePatches).flatten(), value, timestamp)
    }
}
