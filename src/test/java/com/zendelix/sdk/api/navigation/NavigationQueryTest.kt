/*
 * Checks that NavigationQuery's builder stores every parameter and reads it back, that newBuilder
 * copies leave the original unchanged, and how unset values read.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.modules.RoutingModule.RoutingSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationQueryTest {

    @Test
    fun builtParametersReadBackAndCopyWithoutTouchingTheOriginal() {
        val query = NavigationQuery.builder()
            .sources(RoutingSource.OSM, RoutingSource.TOURS).profile("hiking").speed(4.5)
            .quantityFormat(QuantityFormat.IMPERIAL).skipSnapToNetwork(true).reverse(true)
            .enableManualSegments(true).fallbackLanguageCode("de").build()
        // The copy clears profile and sources and turns reverse off, and everything else must
        // carry over.
        val copy = query.newBuilder().profile(null).source(null).reverse(false).build()

        assertEquals(setOf(RoutingSource.OSM, RoutingSource.TOURS), query.sources)
        assertEquals("hiking", query.profile)
        assertEquals(4.5, query.speed!!, 0.0)
        assertEquals(QuantityFormat.IMPERIAL, query.quantityFormat)
        assertTrue(query.skipSnapToNetwork && query.reverse && query.enableManualSegments)
        assertEquals("de", query.fallbackLanguageCode)

        assertNull(copy.profile)
        // Sources cleared with source(null) read as an empty set, while sources never set read as
        // null.
        assertEquals(emptySet<RoutingSource>(), copy.sources)
        assertFalse(copy.reverse)
        assertEquals(4.5, copy.speed!!, 0.0)
        assertTrue(copy.skipSnapToNetwork)
        assertEquals("de", copy.fallbackLanguageCode)
    }

    @Test
    fun absentParametersReadAsDefaults() {
        // A NaN speed counts as no speed.
        val query = NavigationQuery.builder().speed(Double.NaN).build()

        assertNull(query.sources)
        assertNull(query.speed)
        assertNull(query.profile)
        assertEquals(QuantityFormat.METRIC, query.quantityFormat)
        assertFalse(query.skipSnapToNetwork || query.reverse || query.enableManualSegments)
    }
}
