/*
 * Filters the project's base maps by membership level.
 */
package com.zendelix.showcase.map.data

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.MapConfiguration

/** The maps of the project that [user] may use: those within the level of the user's membership. */
class UserMaps(user: User?, configuration: MapConfiguration) {

    /**
     * A signed-out user or a missing membership counts as level 0, e.g. level 1 keeps maps whose
     * proFeature is 0 or 1.
     */
    val maps: List<BaseMap> = configuration.baseMaps.filter { it.proFeature <= (user?.membership?.level ?: 0) }
}
