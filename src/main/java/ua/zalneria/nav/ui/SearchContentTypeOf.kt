/*
 * Maps a list index to the content type of the search hit there.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

internal class SearchContentTypeOf(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
