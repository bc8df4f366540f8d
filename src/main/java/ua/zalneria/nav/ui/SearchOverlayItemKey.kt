/*
 * Turns the per-hit key function into an index-based one by looking up items[i].
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

internal class SearchOverlayItemKey(
    private val key: (SearchHit) -> Any,
    private val items: List<SearchHit>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
