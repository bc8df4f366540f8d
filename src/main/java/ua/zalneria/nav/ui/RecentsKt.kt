/*
 * Writes and reads the POI tail of a Recents record: category, unnamed flag as "1" or "", former
 * name and English name.
 */
@file:JvmName("RecentsKt")

package ua.zalneria.nav.ui

import ua.zalneria.core.search.SearchHit

/**
 * At least two fields are needed from base. The last two are optional and default to "".
 */
fun SearchHit.withPoiFields(f: List<String>, base: Int): SearchHit =
    if (f.size < base + 2) this else copy(
        category = f[base],
        unnamed = f[base + 1] == "1",
        formerName = f.getOrElse(base + 2) { "" },
        nameEn = f.getOrElse(base + 3) { "" },
    )

fun poiFields(h: SearchHit): List<String> =
    listOf(h.category, if (h.unnamed) "1" else "", h.formerName, h.nameEn)
