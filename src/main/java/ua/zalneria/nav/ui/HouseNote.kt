/*
 * Turns the house-number part of a search hit into UI text and a position uncertainty. houseFields
 * flattens the match name with the asked, lo and hi strings, and withHouseFields reads them back
 * from an offset. houseNote picks a typed note kind with arguments, which houseNoteText turns into
 * a localized string. titleWithHouse and streetAnchorSigma use the same match kind for the title
 * suffix and for a sigma in metres.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.zalneria.core.search.HouseMatch
import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.R

/** A note given as a typed kind with string arguments, not as text. */
data class HouseNote(val kind: HouseNoteKind, val args: List<String>)

/** Поля дома плоским списком: имя HouseMatch, houseAsked, houseLo, houseHi (читает withHouseFields). */
fun houseFields(h: SearchHit): List<String> =
    listOf(h.houseMatch.name, h.houseAsked, h.houseLo, h.houseHi)

/**
 * Returns null when no note is needed: on an exact match, or on NONE when the hit isn't
 * approximate.
 */
fun houseNote(
    m: HouseMatch,
    asked: String,
    house: String,
    lo: String,
    hi: String,
    approx: Boolean,
): HouseNote? = when (m) {
    HouseMatch.EXACT -> null
    /**
     * Each specific kind falls back to NEAR_OLD when a string it needs is empty, e.g. SAME_NUMBER
     * with asked "12" and house "".
     */
    HouseMatch.SAME_NUMBER -> if (asked.isNotEmpty() && house.isNotEmpty())
        HouseNote(HouseNoteKind.SAME_NUMBER, listOf(asked, house))
    else HouseNote(HouseNoteKind.NEAR_OLD, emptyList())
    HouseMatch.INTERPOLATED -> if (house.isNotEmpty())
        HouseNote(HouseNoteKind.INTERP, listOf(house))
    else HouseNote(HouseNoteKind.NEAR_OLD, emptyList())
    HouseMatch.BETWEEN -> if (asked.isNotEmpty() && lo.isNotEmpty() && hi.isNotEmpty())
        HouseNote(HouseNoteKind.BETWEEN, listOf(asked, lo, hi))
    else HouseNote(HouseNoteKind.NEAR_OLD, emptyList())
    HouseMatch.NEAREST -> if (asked.isNotEmpty() && house.isNotEmpty())
        HouseNote(HouseNoteKind.NEAREST, listOf(asked, house))
    else HouseNote(HouseNoteKind.NEAR_OLD, emptyList())
    /**
     * NONE with approx set gives the near note if a house is known, else the street-only note.
     */
    HouseMatch.NONE -> if (!approx) null else
        if (house.isNotEmpty()) HouseNote(HouseNoteKind.NEAR_OLD, emptyList())
        else HouseNote(HouseNoteKind.STREET_ONLY, emptyList())
    HouseMatch.STREET_ONLY -> HouseNote(HouseNoteKind.STREET_ONLY, emptyList())
}

@Composable
fun houseNoteText(n: HouseNote): String = when (n.kind) {
    // Indexes assume the list sizes built in houseNote; a shorter args list would throw here.
    HouseNoteKind.SAME_NUMBER -> stringResource(R.string.house_same_number, n.args[0], n.args[1])
    HouseNoteKind.INTERP -> stringResource(R.string.house_interp, n.args[0])
    HouseNoteKind.BETWEEN -> stringResource(R.string.house_between, n.args[0], n.args[1], n.args[2])
    HouseNoteKind.NEAREST -> stringResource(R.string.house_nearest, n.args[0], n.args[1])
    HouseNoteKind.NEAR_OLD -> stringResource(R.string.nav_house_near)
    HouseNoteKind.STREET_ONLY -> stringResource(R.string.nav_house_none)
}

/**
 * For BETWEEN, NEAREST and SAME_NUMBER the asked number gets a ≈ prefix, e.g. asked "7" gives
 * "≈7"; otherwise the found house, which may be empty.
 */
fun houseTitle(m: HouseMatch, asked: String, house: String): String = when {
    (m == HouseMatch.BETWEEN || m == HouseMatch.NEAREST
            || m == HouseMatch.SAME_NUMBER) && asked.isNotEmpty() -> "≈$asked"
    else -> house
}

/** σ якоря улицы в метрах: EXACT → 15; SAME_NUMBER/INTERPOLATED/BETWEEN → 60;
 *  NEAREST/STREET_ONLY → 150; NONE → 15, если дом задан и результат не приблизительный,
 *  иначе 150. */
fun streetAnchorSigma(m: HouseMatch, house: String, approx: Boolean): Double = when (m) {
    HouseMatch.EXACT -> 15.0
    HouseMatch.SAME_NUMBER, HouseMatch.INTERPOLATED, HouseMatch.BETWEEN -> 60.0
    // NONE counts as precise only when a house is set and the hit isn't approximate.
    HouseMatch.NONE -> if (house.isNotEmpty() && !approx) 15.0 else 150.0
    HouseMatch.NEAREST, HouseMatch.STREET_ONLY -> 150.0
}

/** Заголовок результата с номером дома. */
fun SearchHit.titleWithHouse(): String {
    // An empty title leaves only the name; otherwise e.g. "Main St, ≈7".
    val t = houseTitle(houseMatch, houseAsked, house)
    return if (t.isEmpty()) name else "$name, $t"
}

/** Читает поля дома, начиная с индекса base; при неизвестном HouseMatch возвращает this. */
fun SearchHit.withHouseFields(f: List<String>, base: Int): SearchHit =
    if (f.size <= base) this
    else {
        // An unknown enum name yields null, so the hit comes back unchanged instead of
        // half-updated.
        val match = runCatching { HouseMatch.valueOf(f[base]) }.getOrNull()
        if (match == null) this
        else copy(
            houseMatch = match,
            houseAsked = f.getOrElse(base + 1) { "" },
            houseLo = f.getOrElse(base + 2) { "" },
            houseHi = f.getOrElse(base + 3) { "" },
            houseApprox = match != HouseMatch.EXACT && match != HouseMatch.NONE,
        )
    }

fun SearchHit.houseNote(): HouseNote? =
    houseNote(houseMatch, houseAsked, house, houseLo, houseHi, houseApprox)
