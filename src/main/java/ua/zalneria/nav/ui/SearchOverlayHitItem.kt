/*
 * Builds the item content for a lazy list, reading the hit at the given index from items on each
 * call. Tapping the row passes choose and the hit to SearchHitChooseFirst. The trailing button
 * passes the hit and onClose to SearchHitManualFix. Both callbacks are remembered per hit, so
 * recomposition reuses them until their inputs change. Language checks go through
 * Lang.effective(ctx) each time a row is composed.
 */
package ua.zalneria.nav.ui

import android.content.Context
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
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.search.Translit
import ua.zalneria.nav.R

/**
 * One row of the search overlay list: category badge, title lines, context line,
 * a "navigate here" button and a divider below.
 */
internal fun SearchOverlayHitItem(
    items: List<SearchHit>,
    choose: (SearchHit) -> Unit,
    onClose: () -> Unit,
    ctx: Context,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val hit = items[index]
    val onChoose = remember(choose, hit) { SearchHitChooseFirst(choose, hit) }
    Row(
        Modifier.fillMaxWidth().background(Aj.card).clickable(onClick = onChoose)
            .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Round category badge
        Box(Modifier.size(34.dp).background(Aj.accent, CircleShape), contentAlignment = Alignment.Center) {
            // When PoiKind has no icon for the category, a generic place pin is shown.
            Icon(PoiKind.icon(hit.category) ?: Icons.Filled.Place, null, Modifier.size(20.dp), tint = Color.White)
        }
        // The weight lets the text column take all width left after the badge, so the button keeps
        // its own size at the row end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(hit.shownTitle(false), color = Aj.label, fontSize = 17.sp)
            // The second English line appears only for named hits when the effective language is
            // English.
            if (Lang.effective(ctx) == Lang.EN && !hit.unnamed) {
                // A non-blank nameEn is used with the house appended, so "Main St" with house "5"
                // gives "Main St, 5". Otherwise the title with house is transliterated to Latin.
                val nameEn = hit.nameEn.takeUnless { it.isBlank() }
                    ?.let { en -> if (hit.house.isNotEmpty()) "$en, ${hit.house}" else en }
                    ?: Translit.toLatin(hit.titleWithHouse())
                Text(nameEn, color = Aj.label2, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Unnamed hits get a line placing them by nearStreet. A blank street adds nothing.
            if (hit.unnamed && hit.nearStreet.isNotBlank()) {
                Text(
                    stringResource(R.string.near_city, hit.nearStreet), color = Aj.label2, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            // A former name takes the place of the alternative-name line, so at most one of the
            // two is shown.
            if (hit.formerName.isNotBlank()) {
                Text(
                    stringResource(R.string.search_former, hit.formerName), color = Aj.label2, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            } else if (Lang.effective(ctx) != Lang.EN) {
                // altLabel returning null leaves no line; the alternative name is shown in
                // brackets only outside English.
                altLabel(hit.name, hit.altName)?.let { alt ->
                    Text("($alt)", color = Aj.label2, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            hit.houseNote()?.let { note ->
                val noteColor = if (note.kind == HouseNoteKind.INTERP) Aj.label2 else Aj.orange
                Text(houseNoteText(note), color = noteColor, fontSize = 13.sp)
            }
            val where = hit.shownContext()
            // An empty nearCity becomes null and then an empty string, and the filter below drops
            // it.
            val nearLine = hit.nearCity.takeIf { it.isNotEmpty() }
                ?.let { stringResource(R.string.near_city, nearCityShown(it)) }
            // Hits without a distance contribute an empty part.
            val dist = hit.distanceM?.let(::fmtDist).orEmpty()
            // Empty parts are filtered out before joining, so separators never double or dangle.
            val line = listOf(where, nearLine.orEmpty(), dist).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
            // Worked example: context "A", no nearCity and distance "D" join as "A · D"; with all
            // three empty the line is empty.
            Text(line, color = Aj.label2, fontSize = 13.sp)
            NeedMapLine(hit.pos)
        }
        // "Here": the position is fixed at this hit by hand, and the search closes.
        val onNavHere = remember(hit, onClose) { SearchHitManualFix(hit, onClose) }
        // The button is secondary in style.
        AjButton(stringResource(R.string.nav_here), onNavHere, primary = false)
    }
    // Divider under the row
    Box(Modifier.fillMaxWidth().background(Aj.card)) {
        // The divider sits on the card background so the gap under it matches the row colour.
        AjDivider()
    }
}
