/*
 * Checks the merge strategies that resolve a value both sides changed, each side with its
 * timestamp. A result holds the merged value, its timestamp and the patches that turn the older
 * side into the newer one.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.ADD
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.REMOVE
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.SET
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.SET_ID_ARRAY_ORDER
import com.zendelix.sdk.api.sync.diff.SyncPatch.PatchOp.SET_ID_ARRAY_VALUE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MergeStrategyTest {
    /**
     * The second timestamp is later than the first.
     */
    private val old = "2026-01-01T10:00:00Z"
    private val new = "2026-01-02T10:00:00Z"
    private val path = listOf("tour", "1")

    /**
     * Single quotes become double quotes, so the JSON reads easily in the source.
     */
    private fun json(text: String): JsonNode = ObjectMapper().readTree(text.replace('\'', '"'))

    /**
     * Merges under the key "tags" at path tour/1.
     */
    private fun MergeStrategy.run(left: String, leftTime: String, right: String, rightTime: String) =
        merge(path, "tags", json(left), leftTime, json(right), rightTime)

    private fun ops(result: MergeResult<JsonNode>?) = result!!.patches.map { it.op to it.value.toString() }

    @Test
    fun conflictOfAnIdObjectArrayBecomesPatchesOfTheNewerSide() {
        val left = "[{'id':'a','v':1},{'id':'b','v':1},{'id':'c'}]"
        val right = "[{'id':'b','v':2},{'id':'a','v':1},{'id':'d'}]"
        // The left side is newer. Element c, only on the left, is set, and b takes the left's
        // value. Element a, equal on both sides, gets no patch; d, only on the right, is deleted;
        // and the order is set to the left's ids.
        val result = MergeStrategy.ID_OBJECT_ARRAY_MERGE.run(left, new, right, old)!!

        assertEquals(json(left), result.value)
        assertEquals(new, result.timestamp)
        assertEquals(
            listOf(
                SET_ID_ARRAY_VALUE to "{\"id\":\"c\"}",
                SET_ID_ARRAY_VALUE to "{\"id\":\"b\",\"v\":1}",
                DELETE_ID_ARRAY_VALUE to "{\"id\":\"d\"}",
                SET_ID_ARRAY_ORDER to "[\"a\",\"b\",\"c\"]",
            ),
            ops(result),
        )
        // A patch path is the merge path plus the key.
        assertEquals(path + "tags", result.patches[0].path)
    }

    @Test
    fun idObjectArrayKeepsTheOrderWhenSharedIdsAreInOrder() {
        // The right side is newer, so x, only on the left, is deleted. Elements a and c keep their
        // relative order, so no order patch is made.
        val result = MergeStrategy.ID_OBJECT_ARRAY_MERGE.run("[{'id':'a'},{'id':'x'},{'id':'c'}]", old, "[{'id':'a'},{'id':'c'}]", new)
        assertEquals(listOf(DELETE_ID_ARRAY_VALUE to "{\"id\":\"x\"}"), ops(result))
        // Equal arrays give no patches.
        assertEquals(ops(MergeStrategy.ID_OBJECT_ARRAY_MERGE.run("[{'id':'a'}]", new, "[{'id':'a'}]", old)), emptyList<Any>())
    }

    @Test
    fun takeNewestSetsTheNewerValueAndTheRightOnATie() {
        val newer = MergeStrategy.TAKE_NEWEST.run("1", new, "2", old)!!
        assertEquals(listOf(SET to "1"), ops(newer))
        assertEquals(new, newer.patches.single().timestamp)
        // Equal timestamps take the right side.
        val tie = MergeStrategy.TAKE_NEWEST.run("1", old, "2", old)!!
        assertEquals(json("2"), tie.value)
    }

    @Test
    fun setMergeAddsAndRemovesOrSetsTheWholeArrayWhenTheElementsAgree() {
        // A newer left [a,b] over the right [b,c] gives: add a, remove c.
        assertEquals(listOf(ADD to "\"a\"", REMOVE to "\"c\""), ops(MergeStrategy.SET_MERGE.run("['a','b']", new, "['b','c']", old)))
        assertEquals(listOf(ADD to "\"c\"", REMOVE to "\"a\""), ops(MergeStrategy.SET_MERGE.run("['a','b']", old, "['b','c']", new)))
        // The right side holds a duplicate. With the same distinct elements a and b on both sides,
        // the whole newer array is set instead.
        assertEquals(listOf(SET to "[\"b\",\"a\",\"a\"]"), ops(MergeStrategy.SET_MERGE.run("['a','b']", old, "['b','a','a']", new)))
    }

    @Test
    fun arrayStrategiesRefuseANonArraySide() {
        // An object on one side gives null.
        assertNull(MergeStrategy.SET_MERGE.run("['a']", new, "{'a':1}", old))
        // A null side also gives null.
        assertNull(MergeStrategy.ID_OBJECT_ARRAY_MERGE.merge(path, "k", null, new, json("[]"), old))
    }
}
