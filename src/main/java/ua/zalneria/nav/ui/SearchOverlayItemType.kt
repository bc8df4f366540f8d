package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

/**
 * Turns the per-hit content type function into an index-based one by looking up items[i].
 */
internal class SearchOverlayItemType(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
