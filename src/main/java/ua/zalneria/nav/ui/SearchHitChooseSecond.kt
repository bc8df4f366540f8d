/*
 * Returns a no-argument lambda that hands the bound hit to choose.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

internal fun SearchHitChooseSecond(
    choose: (SearchHit) -> Unit,
    hit: SearchHit,
) = {
    choose(hit)
}
