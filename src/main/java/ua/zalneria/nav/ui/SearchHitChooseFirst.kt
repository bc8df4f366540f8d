/*
 * Binds one hit to choose as a no-argument click callback.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

internal fun SearchHitChooseFirst(
    choose: (SearchHit) -> Unit,
    hit: SearchHit,
) = {
    choose(hit)
}
