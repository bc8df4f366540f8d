package ua.zalneria.nav.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.Locale
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.search.Translit
import ua.zalneria.nav.R

/** Ресурси назв типів поселень, які можуть стояти в контексті результату пошуку. */
val PLACE_TYPE_RES: List<Int> = listOf(
    R.string.pt_city,
    R.string.pt_village,
    R.string.pt_settlement,
    R.string.pt_district,
    R.string.pt_quarter,
    R.string.pt_microdistrict,
    R.string.pt_hamlet,
)

/**
 * Контекст для показу: у режимі [english] відомий тип поселення береться з [typeOf],
 * інакше контекст транслітерується латиницею.
 */
fun contextShown(context: String, english: Boolean, typeOf: (String) -> String?): String =
    if (!english || context.isEmpty()) context else typeOf(context) ?: Translit.toLatin(context)

/** Назва найближчого міста; англійською мовою інтерфейсу — латиницею. */
@Composable
fun nearCityShown(city: String): String {
    // An empty city skips transliteration and is returned as is.
    val en = city.isNotEmpty() && Lang.effective(LocalContext.current) == "en"
    return if (en) Translit.toLatin(city) else city
}

/** Контекст результату мовою інтерфейсу: українські назви типів поселень замінюються локалізованими. */
@Composable
fun SearchHit.shownContext(): String {
    val ctx = LocalContext.current
    val shown = if (Lang.effective(ctx) != "en") {
        context
    } else {
        // Built once per composition. Keys are the Ukrainian names of place types, values are the
        // same resources in the interface language.
        val names = remember {
            val config = Configuration(ctx.resources.configuration)
            config.setLocale(Locale("uk"))
            val uk = ctx.createConfigurationContext(config)
            PLACE_TYPE_RES.associate { uk.getString(it) to ctx.getString(it) }
        }
        // A context that is not a known type name falls through to transliteration in
        // contextShown.
        contextShown(context, true) { names[it] }
    }
    return shown
}

/** Заголовок результату: для безіменного POI — ярлик категорії з брендом, інакше назва. */
@Composable
fun SearchHit.shownTitle(withHouse: Boolean = true): String {
    val label = PoiKind.LABEL[category]
    if (unnamed && label != null) {
        val ctx = LocalContext.current
        // Rebuilt only when the label resource changes.
        val ukLabel = remember(label) {
            val config = Configuration(ctx.resources.configuration)
            config.setLocale(Locale("uk"))
            ctx.createConfigurationContext(config).getString(label)
        }
        // brandOf gets the Ukrainian label, while the title shows it in the interface language.
        return PoiKind.title(stringResource(label), PoiKind.brandOf(name, ukLabel))
    }
    return if (withHouse) titleWithHouse() else name
}
