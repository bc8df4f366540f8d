package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.engine.NavHub

// Ставить ручну прив'язку позиції до знайденого місця і закриває пошук.
internal fun SearchHitManualFix(
    hit: SearchHit,
    onClose: () -> Unit,
) = {
    NavHub.manualFix(hit.pos, anchorSigma(hit) / 2.45)
    onClose()
}
