/*
 * Turns a per-hit key function into an index lookup, and an out-of-range index throws.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

internal class SearchKeyOf(
    private val key: (SearchHit) -> Any,
    private val items: List<SearchHit>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
