package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Configuration
import ua.zalneria.nav.R
import java.util.Locale

/**
 * App-wide language. Picks between Ukrainian ([UK], the baseline), Russian ([RU]) and
 * English ([EN]), limited to the tags listed in [supported].
 *
 * Default ([SYSTEM]): defer to the device language. An explicit choice stored in the
 * settings wins when it is one of [supported].
 */
object Lang {
    const val UK = "uk"
    const val RU = "ru"
    const val EN = "en"
    const val SYSTEM = "system"

    /** Supported language tags, baseline first. */
    val supported = "uk,en".split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private const val PREFS = "settings"
    private const val KEY = "lang"

    /** The stored choice — "system" or a language tag. */
    fun stored(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM) ?: SYSTEM

    /** The language the app will actually use, resolved against the device language. */
    fun effective(context: Context): String {
        val v: String = stored(context)
        val deviceTag = Locale.getDefault().language
        return effective(v, deviceTag, supported)
    }

    /**
     * Resolves the stored choice against the system language: an available stored tag wins;
     * otherwise Ukrainian or (if available) Russian devices follow the device, the rest get
     * English if available, falling back to Ukrainian.
     */
    fun effective(stored: String, systemLanguage: String, available: List<String>): String {
        // SYSTEM is never in available, so it falls through to the device language, e.g. stored
        // "system" with device "de" gives "en".
        if (stored in available) return stored
        if (systemLanguage == UK) return UK
        if (systemLanguage == RU) {
            // With supported set to "uk,en", RU is never available, so Russian devices resolve to
            // UK.
            return if (RU in available) RU else UK
        }
        if (EN in available) return EN
        return UK
    }

    // The language code the wrapped context's resources actually report (R.string.lang_code),
    // cached per stored choice and device locale tag.
    @Volatile private var shownCache: Pair<String, String>? = null

    fun shown(context: Context): String {
        // Keyed on both the stored choice and the full locale tag, so changing either misses the
        // cache.
        val key = stored(context) + "|" + Locale.getDefault().toLanguageTag()
        // One volatile Pair keeps key and value consistent; concurrent misses just recompute the
        // same result.
        shownCache?.let { if (it.first == key) return it.second }
        val code = runCatching { wrap(context).getString(R.string.lang_code) }.getOrNull()
        // A failed lookup or blank resource falls back to UK.
        val lang = if (!code.isNullOrBlank()) code else UK
        shownCache = Pair(key, lang)
        return lang
    }

    /** A context forced to the effective language. */
    fun wrap(context: Context): Context {
        val code = effective(context)
        // Copy first so the caller's configuration stays unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(code))
        return context.createConfigurationContext(config)
    }
}
