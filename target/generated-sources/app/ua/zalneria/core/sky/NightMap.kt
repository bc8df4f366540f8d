package ua.zalneria.core.sky

import kotlin.math.roundToInt

/**
 * Recolors map style layers by semantic role into the day, night and neon palettes.
 */

object NightMap {

    /** Semantic role of a styled layer color. */
    enum class Role { LAND, RESIDENTIAL, PARK, WATER, BUILDING, BUILDING_OUTLINE, MOTORWAY, MAJOR, MINOR, PATH, RAIL, CASING_MAJOR, CASING_MINOR, BOUNDARY, TEXT_PLACE, TEXT_ROAD, TEXT_WATER, TEXT_POI, HALO }

    private fun palette(name: String, vararg entries: Pair<Role, String>): Palette {
        val palette = Palette(name, entries.toMap())
        // Fails fast when a role has no color.
        for (role in Role.entries) {
            palette[role]
        }
        return palette
    }

    /** Named set of colors, one per role. */
    class Palette(val name: String, private val colors: Map<Role, String>) {
        operator fun get(r: Role): String = colors.getValue(r)
    }

    /**
     * With h=120, s=1, l=0.5: c=1, hp=2, x=0, m=0, giving (0, 255, 0). Out-of-range s or l is
     * clamped per channel to 0..255.
     */
    private fun fromHsl(h: Double, s: Double, l: Double): Triple<Int, Int, Int> {
        val c = (1 - kotlin.math.abs(2 * l - 1)) * s
        val hp = h / 60
        val x = c * (1 - kotlin.math.abs(hp.mod(2.0) - 1))
        val m = l - c / 2
        val (r, g, b) = when (hp.toInt().mod(6)) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        fun ch(v: Double) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return Triple(ch(r), ch(g), ch(b))
    }

    /**
     * This is case-sensitive, and any unknown name falls back to DAY.
     */
    fun paletteByName(name: String): Palette = when (name) {
        "night" -> NIGHT
        "neon" -> NEON
        else -> DAY
    }

    val SIGNIFICANT_POI_CLASSES: List<String> = listOf(
        "cinema", "theatre", "museum", "library", "school", "college", "hospital",
        "stadium", "town_hall", "place_of_worship", "castle", "attraction", "zoo"
    )
    val SIGNIFICANT_POI_SUBCLASSES: List<String> = listOf(
        "mall", "department_store", "university", "marketplace", "courthouse", "arts_centre"
    )

    /** Landuse/landcover fill layers hidden on the driver map. */
    private val DRIVER_HIDDEN_FILLS: Set<String> =
        setOf("landuse_pitch", "landuse_track", "landuse_school", "landuse_hospital",
            "landuse_cemetery", "landcover_wetland", "landcover_sand", "landcover_ice")

    /** Whether the layer is hidden on the driver map. */
    fun hiddenForDriver(layerId: String): Boolean {
        // Ids are compared lowercased, so DRIVER_HIDDEN_FILLS must hold lowercase names.
        val id = layerId.lowercase()
        // The "poi" prefix hides every POI layer at once.
        return id.contains("path_pedestrian") || id == "highway-name-path" ||
            id == "road_area_pattern" || id.startsWith("poi") ||
            id == "building-3d" || id.contains("transit_rail") ||
            id.endsWith("rail_hatching") || id == "waterway_other" ||
            id == "waterway_tunnel" || id == "waterway_line_label" ||
            id == "park_outline" || id == "aeroway_taxiway" ||
            id in DRIVER_HIDDEN_FILLS
    }

    /** Minimum zoom for a layer on the driver map, or null when the style's own applies. */
    fun driverMinZoom(layerId: String): Double? = when (layerId.lowercase()) {
        "highway-name-minor" -> 14.0
        "road_one_way_arrow", "road_one_way_arrow_opposite" -> 14.5
        else -> null
    }

    /** Parses a CSS color into `[r, g, b, alpha]` (r, g, b in 0..255, alpha in 0..1), or null. */
    fun parse(css: String): DoubleArray? {
        val s = css.trim().lowercase()
        if (s.startsWith("#")) {
            val hex = s.substring(1)
            if (hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
            // One-digit components are doubled, so "#f80" gives 255, 136, 0.
            fun p(i: Int, n: Int) = hex.substring(i, i + n).let { if (n == 1) it + it else it }.toInt(16).toDouble()
            return when (hex.length) {
                3 -> doubleArrayOf(p(0, 1), p(1, 1), p(2, 1), 1.0)
                // Hex alpha is scaled to 0..1, so "#ff000080" has alpha 128/255 ≈ 0.502.
                4 -> doubleArrayOf(p(0, 1), p(1, 1), p(2, 1), p(3, 1) / 255)
                6 -> doubleArrayOf(p(0, 2), p(2, 2), p(4, 2), 1.0)
                8 -> doubleArrayOf(p(0, 2), p(2, 2), p(4, 2), p(6, 2) / 255)
                else -> null
            }
        }
        val m = FUNC.find(s) ?: return null
        // Commas, spaces and "/" all separate arguments, so "rgb(255 0 0 / 50%)" gives 255, 0, 0
        // and "50%".
        val a = m.groupValues[2].split(',', ' ', '/').filter { it.isNotBlank() }
        if (a.size !in 3..4) return null
        fun num(t: String, scale: Double): Double? =
            if (t.endsWith("%")) t.dropLast(1).toDoubleOrNull()?.let { it / 100 * scale } else t.toDoubleOrNull()
        // A percentage alpha uses scale 1, so "50%" gives 0.5.
        val alpha = if (a.size == 4) num(a[3], 1.0) ?: return null else 1.0
        // Only the prefix decides the model, so rgb with four arguments and rgba with three are
        // both accepted.
        return if (m.groupValues[1].startsWith("rgb")) {
            val r = num(a[0], 255.0) ?: return null
            val g = num(a[1], 255.0) ?: return null
            val b = num(a[2], 255.0) ?: return null
            doubleArrayOf(r, g, b, alpha)
        } else {
            // Only a bare number or a "deg" suffix is read as hue; any other unit makes the color
            // unparseable.
            val h = a[0].removeSuffix("deg").toDoubleOrNull() ?: return null
            val s1 = num(a[1], 1.0) ?: return null
            val l = num(a[2], 1.0) ?: return null
            // Hue is wrapped into 0..360 first, so -30 becomes 330 and 360 becomes 0.
            fromHsl((h % 360 + 360) % 360, s1, l).let { (r, g, b) -> doubleArrayOf(r.toDouble(), g.toDouble(), b.toDouble(), alpha) }
        }
    }

    // Sun elevation thresholds; the lighter one applies while it is already dark (hysteresis).
    private const val DARK_BELOW_DEG = -4.0
    private const val LIGHT_ABOVE_DEG = -2.0

    /**
     * Between -4° and -2° the result repeats wasDark: at -3° a dark map stays dark and a light map
     * stays light. This keeps it from flickering around dusk.
     */
    fun isDark(timeMillis: Long, lat: Double, lon: Double, wasDark: Boolean): Boolean {
        val elevationDeg = Math.toDegrees(Ephemeris.sun(timeMillis, lat, lon).elevationRad)
        if (wasDark) {
            return elevationDeg < LIGHT_ABOVE_DEG
        }
        return elevationDeg < DARK_BELOW_DEG
    }

    /**
     * Palettes are built before GREEN, MAJOR_WORDS and FUNC are initialized, because object
     * properties initialize in declaration order, so palette() must not call parse() or role().
     */
    val DAY: Palette = palette(
        "day",
        Role.LAND to "#ffffff",
        Role.RESIDENTIAL to "#fbfbfc",
        Role.PARK to "#aedc9c",
        Role.WATER to "#9ccff2",
        Role.BUILDING to "#d7d9df",
        Role.BUILDING_OUTLINE to "#c4c7ce",
        Role.MOTORWAY to "#3f4247",
        Role.MAJOR to "#55595f",
        Role.MINOR to "#74787f",
        Role.PATH to "#a7aab0",
        Role.RAIL to "#b9bbc0",
        Role.CASING_MAJOR to "#2c2f33",
        Role.CASING_MINOR to "#5e6268",
        Role.BOUNDARY to "#a9a9b3",
        Role.TEXT_PLACE to "#1f2730",
        Role.TEXT_ROAD to "#2a2d32",
        Role.TEXT_WATER to "#2f6f9e",
        Role.TEXT_POI to "#5a6068",
        Role.HALO to "#ffffff",
    )

    val NIGHT: Palette = palette(
        "night",
        Role.LAND to "#1b2430",
        Role.RESIDENTIAL to "#1f2936",
        Role.PARK to "#1c3530",
        Role.WATER to "#0e2238",
        Role.BUILDING to "#2c3746",
        Role.BUILDING_OUTLINE to "#36435a",
        Role.MOTORWAY to "#c08f35",
        Role.MAJOR to "#7388a6",
        Role.MINOR to "#4d5d74",
        Role.PATH to "#3c4a5c",
        Role.RAIL to "#47525f",
        Role.CASING_MAJOR to "#121820",
        Role.CASING_MINOR to "#141b24",
        Role.BOUNDARY to "#56627a",
        Role.TEXT_PLACE to "#e6edf5",
        Role.TEXT_ROAD to "#b9c4d1",
        Role.TEXT_WATER to "#6fa8d6",
        Role.TEXT_POI to "#9aa7b6",
        Role.HALO to "#111820",
    )

    val NEON: Palette = palette(
        "neon",
        Role.LAND to "#0d0507",
        Role.RESIDENTIAL to "#12070a",
        Role.PARK to "#170a0d",
        Role.WATER to "#06131a",
        Role.BUILDING to "#2a0a0e",
        Role.BUILDING_OUTLINE to "#7a1c22",
        Role.MOTORWAY to "#ff6158",
        Role.MAJOR to "#e0554e",
        Role.MINOR to "#a8403d",
        Role.PATH to "#5c2022",
        Role.RAIL to "#2b7f8a",
        Role.CASING_MAJOR to "#1a0406",
        Role.CASING_MINOR to "#1a0406",
        Role.BOUNDARY to "#c0392f",
        Role.TEXT_PLACE to "#5ef6ff",
        Role.TEXT_ROAD to "#ff8a82",
        Role.TEXT_WATER to "#5ef6ff",
        Role.TEXT_POI to "#f3e600",
        Role.HALO to "#0d0507",
    )

    private val GREEN = listOf("park", "wood", "grass", "pitch", "track", "cemetery", "forest", "meadow")
    private val MAJOR_WORDS = listOf("motorway", "trunk", "primary", "secondary", "tertiary", "link")
    // Walks `rgba(...)`, `hsl(...)`, also modern space/`/`-alpha separators (`rgb(r g b / a)`).
    private val FUNC = Regex("(rgba?|hsla?)\\(([^()]*)\\)")

    /**
     * Replaces the RGB of the authored color with the palette color of the role and keeps the
     * authored alpha. Returns null when the authored color can't be parsed.
     */
    fun color(css: String, role: Role, palette: Palette): String? {
        val style = parse(css) ?: return null
        // Palette colors are all hex literals, which parse() always accepts.
        val rgb = parse(palette[role])!!
        val r = rgb[0].roundToInt(); val g = rgb[1].roundToInt(); val b = rgb[2].roundToInt()
        val a = style[3]
        // Near-opaque alpha is written as plain hex, so the alpha is dropped.
        if (a >= 0.999) return "#%02x%02x%02x".format(r, g, b)
        // Alpha is rounded to three decimals, for example 128/255 ≈ 0.50196 becomes 0.502.
        val aR = (a * 1000).roundToInt() / 1000.0
        return "rgba($r,$g,$b,$aR)"
    }

    /**
     * Maps a style layer and its paint property to a role; unknown layers fall back to LAND or
     * TEXT_PLACE.
     */
    fun role(layerType: String, layerId: String, property: String): Role {
        val id = layerId.lowercase()
        // Halo is checked first because it applies to every label, whatever the layer.
        return if (layerType == "symbol") {
            when {
                "halo" in property -> Role.HALO
                id.startsWith("water") -> Role.TEXT_WATER
                "highway" in id || "road" in id -> Role.TEXT_ROAD
                "poi" in id || "airport" in id -> Role.TEXT_POI
                else -> Role.TEXT_PLACE
            }
        } else when {
            "building" in id ->
                if ("outline" in property) Role.BUILDING_OUTLINE else Role.BUILDING
            "water" in id -> Role.WATER
            // Water and building are matched before land, so "landuse_water" maps to WATER.
            id.startsWith("landcover") || id.startsWith("landuse") || id.startsWith("park") -> when {
                // This is a substring match, so "landuse_track" and "landuse_pitch" map to PARK.
                GREEN.any { it in id } -> Role.PARK
                "residential" in id || "hospital" in id || "school" in id -> Role.RESIDENTIAL
                else -> Role.LAND
            }
            "boundary" in id -> Role.BOUNDARY
            "rail" in id -> Role.RAIL
            "aeroway" in id -> if (layerType == "line") Role.MINOR else Role.RESIDENTIAL
            // Casing is checked before motorway, so "motorway_casing" maps to CASING_MAJOR rather
            // than MOTORWAY.
            layerType == "line" -> {
                // "link" counts as major, so "primary_link" maps to MAJOR.
                val major = MAJOR_WORDS.any { it in id }
                when {
                    "casing" in id || "outline" in id ->
                        if (major) Role.CASING_MAJOR else Role.CASING_MINOR
                    "motorway" in id -> Role.MOTORWAY
                    major -> Role.MAJOR
                    "path" in id || "pedestrian" in id -> Role.PATH
                    else -> Role.MINOR
                }
            }
            else -> Role.LAND
        }
    }
}
