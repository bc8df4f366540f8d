package ua.zalneria.nav.ui

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.search.EntryKind
import ua.zalneria.core.search.SearchHit

/**
 * Місця "Дім" і "Робота", збережені в SharedPreferences: по рядку на місце,
 * поля в рядку розділені табуляцією.
 */
object Places {
    enum class Slot { HOME, WORK }

    val startAt = MutableStateFlow<Slot?>(null)

    const val AUTO_START_MS = 3000L
    /** Скільки мс після початку автостарт ще вважається чинним. */
    const val AUTO_START_VALID_MS = 60_000L

    /**
     * Volatile gives cross-thread visibility, not atomic updates of the pair.
     */
    @Volatile var autoStartAt: Long = 0L
    @Volatile var autoStartFor: SearchHit? = null

    /** Чи минуло від [startedAt] до [now] не більше за AUTO_START_VALID_MS (і не від'ємний час). */
    internal fun autoStartValid(startedAt: Long, now: Long): Boolean =
        now - startedAt in 0..AUTO_START_VALID_MS

    /**
     * Both slots share one private file named places.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("places", Context.MODE_PRIVATE)

    /** Кодує місце в рядок: вид, назва, контекст, будинок, широта, довгота, далі поля будинку. */
    internal fun encode(h: SearchHit): String {
        // Табуляція ділить поля, тож її й перенос рядка в тексті замінюємо пробілом.
        val escapeField = { s: String -> s.replace('\t', ' ').replace('\n', ' ') }
        val head = listOf(
            h.kind.name, escapeField(h.name), escapeField(h.context), escapeField(h.house),
            "%.6f".format(Locale.ROOT, h.pos.lat),
            "%.6f".format(Locale.ROOT, h.pos.lon),
        )
        // House fields start at index 6, matching withHouseFields(f, 6) in decode.
        val tail = houseFields(h).map(escapeField)
        return (head + tail).joinToString("\t")
    }

    /**
     * Розкодовує рядок із [encode]: null, якщо полів менше шести або координати
     * не числа чи поза діапазоном; невідомий вид стає POI.
     */
    internal fun decode(entry: String?): SearchHit? {
        // A null entry splits into one empty field and so yields null.
        val f = entry.orEmpty().split('\t').takeIf { it.size >= 6 } ?: return null
        val lat = f[4].toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
        val lon = f[5].toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
        val kind = runCatching { EntryKind.valueOf(f[0]) }.getOrDefault(EntryKind.POI)
        val base = SearchHit(kind, f[1], f[2], f[3], LatLon(lat, lon), "", null)
        return base.withHouseFields(f, 6)
    }

    fun get(ctx: Context, slot: Slot): SearchHit? =
        decode(prefs(ctx).getString(slot.name, null))

    /**
     * Stored under slot.name; renaming a Slot constant loses its saved place.
     */
    fun set(ctx: Context, slot: Slot, h: SearchHit) {
        // apply() updates memory immediately and writes to disk in the background.
        prefs(ctx).edit().putString(slot.name, encode(h)).apply()
    }

    fun clear(ctx: Context, slot: Slot) {
        prefs(ctx).edit().remove(slot.name).apply()
    }
}
