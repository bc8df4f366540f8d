/*
 * Turns a per-region key function into an index-based key lookup.
 */
package ua.zalneria.nav.ui

import ua.zalneria.nav.engine.Region

internal class RegionKeyOf(
    private val key: (Region) -> Any,
    private val items: List<Region>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
