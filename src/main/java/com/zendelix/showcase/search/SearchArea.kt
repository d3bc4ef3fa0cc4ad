/*
 * A closed set of search scopes; both the id and the name of a named area may be null.
 */
package com.zendelix.showcase.search

/** Where a search looks: the map's area, the whole world, or a named region. */
sealed class SearchArea {
    object MapArea : SearchArea()
    object WorldwideArea : SearchArea()
    class NamedArea(val id: String?, val name: String?) : SearchArea()
}
