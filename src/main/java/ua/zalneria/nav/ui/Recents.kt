/*
 * Keeps recently chosen search hits in SharedPreferences as one string, with records separated by
 * newlines and fields by tabs. The first six fields are kind, name, context, house, lat and lon,
 * house fields start at 6 and POI fields at 10. add puts the new hit first, removes duplicates and
 * rewrites the whole list.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlin.math.abs
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.search.EntryKind
import ua.zalneria.core.search.SearchHit

/**
 * «Останні місця»: до [MAX] останніх вибраних результатів пошуку в SharedPreferences,
 * по рядку на запис, поля розділені табуляцією.
 */
object Recents {
    private const val KEY = "list"
    private const val MAX = 30

    /**
     * A missing key reads as "", which yields one empty line that the size check drops, so the
     * result is an empty list.
     */
    fun load(ctx: Context): List<SearchHit> =
        prefs(ctx).getString(KEY, "").orEmpty().lineSequence().mapNotNull { l ->
            val f = l.split('\t')
            if (f.size < 6) return@mapNotNull null
            val lat = f[4].toDoubleOrNull() ?: return@mapNotNull null
            val lon = f[5].toDoubleOrNull() ?: return@mapNotNull null
            // An unknown kind name falls back to POI instead of dropping the record.
            val kind = runCatching { EntryKind.valueOf(f[0]) }.getOrDefault(EntryKind.POI)
            SearchHit(kind, f[1], f[2], f[3], LatLon(lat, lon), "", null)
                .withHouseFields(f, 6)
                .withPoiFields(f, 10)
        }.toList()

    fun add(ctx: Context, h: SearchHit) {
        // Табуляції й переноси рядків усередині полів зламали б формат збереження.
        val clean = { s: String -> s.replace('\t', ' ').replace('\n', ' ') }
        // For example, with 30 stored hits a new one pushes the oldest off the end. Re-adding an
        // existing place moves it to the front.
        val next = (listOf(h) + load(ctx).filterNot { same(it, h) }).take(MAX)
        prefs(ctx).edit().putString(KEY, next.joinToString("\n") {
            (listOf(
                it.kind.name,
                clean(it.name),
                clean(it.context),
                clean(it.house),
                String.format(Locale.ROOT, "%.6f", it.pos.lat),
                String.format(Locale.ROOT, "%.6f", it.pos.lon),
            ) + houseFields(it).map(clean) + poiFields(it).map(clean)).joinToString("\t")
        }).apply()
    }

    fun clear(ctx: Context) = prefs(ctx).edit().remove(KEY).apply()

    /**
     * Кожне слово запиту є початком якогось слова з полів запису
     * (назва, будинок, контекст, колишня назва, англ. назва).
     */
    fun matches(h: SearchHit, q: String): Boolean {
        // An empty or separator-only query yields no tokens, and all() on an empty list is true,
        // so every record matches.
        val tokens = q.lowercase().split(Regex("[\\s,]+")).filter(String::isNotEmpty)
        val field = "${h.name} ${h.house} ${h.context} ${h.formerName} ${h.nameEn}".lowercase()
        // Splitting on dots and hyphens too lets a hyphenated name match by any of its parts.
        val words = field.split(Regex("[\\s,.\\-]+"))
        // Each token is a word prefix, so "ky" matches a word "kyiv".
        return tokens.all { tok -> words.any { it.startsWith(tok) } }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("recent_places", Context.MODE_PRIVATE)

    /**
     * Records match on equal name and house within 1e-4 degrees, about 11 m of latitude. Kind and
     * context are ignored.
     */
    fun same(a: SearchHit, b: SearchHit): Boolean =
        a.name == b.name && a.house == b.house &&
            abs(a.pos.lat - b.pos.lat) < 1e-4 && abs(a.pos.lon - b.pos.lon) < 1e-4

}
