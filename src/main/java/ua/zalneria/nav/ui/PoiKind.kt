/*
 * Gives unnamed points of interest a title in the interface language and shows search-result
 * context in that language. LABEL and icon map an OSM category key such as "amenity=fuel" to a
 * string resource and an optional icon. The composables read Lang.effective to decide whether to
 * localize. They load the same resources under a Lang.UK locale to match text that was stored in
 * Ukrainian, then swap in the current-language string.
 */
package ua.zalneria.nav.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalAtm
import androidx.compose.material.icons.filled.LocalCarWash
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wc
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.Locale
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.search.Translit
import ua.zalneria.nav.R

/** Безіменні POI: ярлик категорії (OSM-тег) мовою інтерфейсу, значок і бренд. */
object PoiKind {
    /**
     * Keys are "key=value" tags, and both border_control tags share one label. A category missing
     * here makes shownTitle fall back to the plain name. Some labelled categories, such as
     * compressed_air, get no icon and so use the generic place mark.
     */
    val LABEL: Map<String, Int> = mapOf(
        "amenity=compressed_air" to R.string.poi_air,
        "amenity=atm" to R.string.poi_atm,
        "barrier=border_control" to R.string.poi_border,
        "amenity=border_control" to R.string.poi_border,
        "shop=car_repair" to R.string.poi_car_repair,
        "amenity=car_wash" to R.string.poi_car_wash,
        "amenity=charging_station" to R.string.poi_charging,
        "amenity=fast_food" to R.string.poi_fast_food,
        "amenity=fuel" to R.string.poi_fuel,
        "tourism=guest_house" to R.string.poi_guest_house,
        "amenity=vehicle_inspection" to R.string.poi_inspection,
        "tourism=motel" to R.string.poi_motel,
        "amenity=parcel_locker" to R.string.poi_parcel_locker,
        "amenity=parking" to R.string.poi_parking,
        "amenity=pharmacy" to R.string.poi_pharmacy,
        "highway=rest_area" to R.string.poi_rest_area,
        "highway=services" to R.string.poi_services,
        "emergency=bomb_shelter" to R.string.poi_shelter,
        "amenity=toilets" to R.string.poi_toilets,
        "shop=tyres" to R.string.poi_tyres,
    )

    /** Значок категорії; null — загальна позначка місця. */
    fun icon(category: String): ImageVector? = when (category) {
        "amenity=fuel" -> Icons.Filled.LocalGasStation
        "amenity=charging_station" -> Icons.Filled.EvStation
        "amenity=parking" -> Icons.Filled.LocalParking
        "amenity=pharmacy" -> Icons.Filled.LocalPharmacy
        "amenity=atm" -> Icons.Filled.LocalAtm
        "amenity=car_wash" -> Icons.Filled.LocalCarWash
        "shop=car_repair", "shop=tyres", "amenity=vehicle_inspection" -> Icons.Filled.Build
        "amenity=fast_food" -> Icons.Filled.Fastfood
        "tourism=motel", "tourism=guest_house" -> Icons.Filled.Hotel
        "emergency=bomb_shelter" -> Icons.Filled.Shield
        "amenity=toilets" -> Icons.Filled.Wc
        else -> null
    }

    /** «Ярлик Бренд», або сам ярлик без бренду. */
    fun title(label: String, brand: String?): String = if (brand == null) label else "$label $brand"

    /** Бренд із назви безіменного POI: назва без українського ярлика на початку; порожня — null. */
    fun brandOf(name: String, ukLabel: String): String? =
        (if (name.startsWith(ukLabel, ignoreCase = true)) name.substring(ukLabel.length) else name)
            .trim().takeIf { it.isNotEmpty() }
}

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
    // An empty city is returned unchanged, even in English mode.
    val en = city.isNotEmpty() && Lang.effective(LocalContext.current) == Lang.EN
    return if (en) Translit.toLatin(city) else city
}

/** Контекст результату мовою інтерфейсу: українські назви типів поселень замінюються локалізованими. */
@Composable
fun SearchHit.shownContext(): String {
    // Outside English mode the stored context is shown as is.
    val ctx = LocalContext.current
    val shown = if (Lang.effective(ctx) != Lang.EN) {
        context
    } else {
        // Because remember has no keys, the map is built on the first composition of this call and
        // then reused.
        val names = remember {
            // The copy constructor lets setLocale change only the copy and leaves the app's own
            // configuration alone.
            val config = Configuration(ctx.resources.configuration)
            config.setLocale(Locale(Lang.UK))
            val uk = ctx.createConfigurationContext(config)
            // Each key is a place-type resource read in Ukrainian, and its value is the same
            // resource in the current language.
            PLACE_TYPE_RES.associate { uk.getString(it) to ctx.getString(it) }
        }
        // Only a context equal to one of those Ukrainian names is swapped. Any other context is
        // transliterated, and an empty one passes through.
        contextShown(context, true) { names[it] }
    }
    return shown
}

/** Заголовок результату: для безіменного POI — ярлик категорії з брендом, інакше назва. */
@Composable
fun SearchHit.shownTitle(withHouse: Boolean = true): String {
    // This is null for categories without a label, which routes the hit to the ordinary title.
    val label = PoiKind.LABEL[category]
    if (unnamed && label != null) {
        val ctx = LocalContext.current
        // Keying remember on the resource id reloads the Ukrainian label whenever the category
        // changes.
        val ukLabel = remember(label) {
            val config = Configuration(ctx.resources.configuration)
            config.setLocale(Locale(Lang.UK))
            ctx.createConfigurationContext(config).getString(label)
        }
        // If the Ukrainian label is "L" and the stored name is "L Foo", the brand is "Foo" and the
        // title becomes the localized label plus " Foo". If the name is just "L", the brand is
        // null and the title is the label alone.
        return PoiKind.title(stringResource(label), PoiKind.brandOf(name, ukLabel))
    }
    // Named hits, and unnamed hits whose category has no label, keep their own name, with the
    // house added when withHouse is set.
    return if (withHouse) titleWithHouse() else name
}
