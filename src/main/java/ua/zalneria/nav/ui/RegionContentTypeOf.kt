/*
 * Adapts a per-region content-type function into an index lookup over items.
 */
package ua.zalneria.nav.ui

import ua.zalneria.nav.engine.Region

internal class RegionContentTypeOf(
    private val contentType: (Region) -> Any?,
    private val items: List<Region>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
