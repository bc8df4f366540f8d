/*
 * Builds the per-index content lambda for a lazy list of search hits. For an index it reads the
 * hit from items and draws a clickable row that passes that hit to choose, then a divider below
 * it. The row holds an icon, the title, an optional house note, and a line joining the hit's
 * context with its distance from the current position. The index must lie within items, and state
 * may be null, in which case no distance is shown.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.search.SearchHit

// Row content for one search hit in the overlay's result list, looked up by index.
internal fun SearchOverlayItemContent(
    items: List<SearchHit>,
    choose: (SearchHit) -> Unit,
    state: NavState?,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val h = items[index]
    Row(
        Modifier.fillMaxWidth().background(Aj.card).clickable { choose(h) }
            .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).background(Aj.fill, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.History, null, Modifier.size(20.dp), tint = Aj.label)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(h.shownTitle(), color = Aj.label, fontSize = 17.sp)
            // The note line appears only when houseNote() is non-null; an INTERP note is tinted
            // Aj.label2, and any other kind is tinted Aj.orange.
            h.houseNote()?.let { hn ->
                val hc = if (hn.kind == HouseNoteKind.INTERP) Aj.label2 else Aj.orange
                Text(houseNoteText(hn), color = hc, fontSize = 13.sp)
            }
            // d stays null when state or its pos is null, so the distance part is skipped.
            val d = state?.pos?.let { Geo.distance(it, h.pos) }
            // Empty parts are dropped so no stray separator is left; a context "A" and a distance
            // "B" give "A · B", and if both are empty the line is blank.
            val why = listOf(h.shownContext(), d?.let(::fmtDist) ?: "").filter { it.isNotEmpty() }
            Text(why.joinToString(" · "), color = Aj.label2, fontSize = 13.sp)
            NeedMapLine(h.pos)
        }
    }
    Box(Modifier.fillMaxWidth().background(Aj.card)) {
        // The divider is drawn after the Row and outside its padding, so it spans the full item
        // width.
        AjDivider()
    }
}
