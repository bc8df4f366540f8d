package ua.zalneria.nav.maps

import org.json.JSONArray
import org.json.JSONObject
import ua.zalneria.core.sky.NightMap

/** Recolours the colour properties of a map style to the chosen palette, and optionally
 * simplifies the style for driving. */
object NightStyle {

    /** JSON value → JSON value, recursively replacing colour strings with the palette colour for
     * the role. Values that are not colours are left untouched. */
    private fun recolor(value: Any, role: NightMap.Role, pal: NightMap.Palette): Any = when (value) {
        is String -> NightMap.color(value, role, pal) ?: value
        is JSONArray -> JSONArray().also { out ->
            for (i in 0 until value.length()) {
                // Builds new arrays and objects rather than editing the input; strings for which
                // NightMap.color gives null, such as expression operators, stay as they are.
                out.put(recolor(value.get(i), role, pal))
            }
        }
        is JSONObject -> JSONObject().also { out ->
            for (k in value.keys()) out.put(k, recolor(value.get(k), role, pal))
        }
        else -> value
    }

    /** Simplify the style for driving: layers hidden while driving go, some layers get other
     * zoom limits, labels fall back between name fields, and house-number, fuel and POI-name
     * layers are added. */
    private fun simplifyForDriver(root: JSONObject) {
        val layers = root.optJSONArray("layers") ?: return
        val kept = JSONArray()
        var hasBuildingNumbers = false
        var minorRoadSource: String? = null
        var labelFont: Any? = null
        var poiFont: Any? = null
        for (i in 0 until layers.length()) {
            // Non-object entries are never added to kept, so they drop out of the style.
            val layer = layers.optJSONObject(i) ?: continue
            val id = layer.optString("id")
            // Remember the font of the first poi layer, for the POI names added below.
            if (id.startsWith("poi") && poiFont == null) {
                // This runs before the hidden-layer check, so a poi layer hidden while driving can
                // still supply the font.
                poiFont = layer.optJSONObject("layout")?.opt("text-font")
            }
            if (NightMap.hiddenForDriver(id)) continue
            // Without maxzoom, buildings stay visible at every closer zoom; convert later sets
            // their minzoom to 15.
            if (id == "building") layer.remove("maxzoom")
            NightMap.driverMinZoom(id)?.let { layer.put("minzoom", it.toDouble()) }
            // Only layers that survive the hidden check count, so a hidden house-number layer
            // still leads to one being added below.
            if (layer.optString("source-layer") == "housenumber") hasBuildingNumbers = true
            val lay = layer.optJSONObject("layout")
            if (layer.optString("type") == "symbol" && lay != null) {
                // Labels built on "name:latin" show "name" first and fall back to "name:latin".
                if (lay.opt("text-field")?.toString()?.contains("name:latin") == true) {
                    lay.put("text-field", JSONArray()
                        .put("coalesce")
                        .put(JSONArray().put("get").put("name"))
                        .put(JSONArray().put("get").put("name:latin")))
                }
                // The label source and font come from "highway-name-minor", else from the first
                // text layer with a source.
                if (id != "highway-name-minor") {
                    // The first text layer with a non-empty source wins; "highway-name-minor"
                    // overrides it wherever it appears in the list.
                    if (minorRoadSource == null && lay.has("text-field")) {
                        if (layer.optString("source").isNotEmpty()) {
                            // A layer without text-font keeps any font found earlier.
                            labelFont = lay.opt("text-font") ?: labelFont
                            minorRoadSource = layer.optString("source")
                        }
                    }
                } else {
                    labelFont = lay.opt("text-font") ?: labelFont
                    minorRoadSource = layer.optString("source")
                }
            }
            kept.put(layer)
        }
        // No house numbers in the style: add them at close zoom.
        if (!hasBuildingNumbers && minorRoadSource != null) {
            kept.put(JSONObject().apply {
                put("id", "housenumber")
                put("type", "symbol")
                put("source", minorRoadSource)
                put("source-layer", "housenumber")
                put("minzoom", 17)
                // Numbers are converted to strings before counting, so 123 counts as 3 characters;
                // "12A" (3) is shown, "123-125/2" (9) is not.
                put(
                    "filter", JSONArray().put("<=")
                        .put(
                            JSONArray().put("length")
                                .put(JSONArray().put("to-string").put(JSONArray().put("get").put("housenumber")))
                        )
                        .put(7)
                )
                put("layout", JSONObject().apply {
                    put("text-field", JSONArray().put("get").put("housenumber"))
                    put("text-size", 11)
                    labelFont?.let { put("text-font", it) }
                })
            })
        }
        // The added layers come after every kept layer, so they are drawn on top.
        minorRoadSource?.let { source ->
            // Fuel stations as an icon with an optional name from z12.
            kept.put(JSONObject().apply {
                put("id", "driver_poi_fuel")
                put("type", "symbol")
                put("source", source)
                put("source-layer", "poi")
                put("minzoom", 12)
                put(
                    "filter", JSONArray().put("==")
                        .put(JSONArray().put("get").put("class")).put("fuel")
                )
                put("layout", JSONObject().apply {
                    put("icon-image", "fuel")
                    put("icon-size", 1.1)
                    put("text-field", JSONArray().put("get").put("name"))
                    put("text-size", 11)
                    // The fuel icon still shows when its name collides with other labels.
                    put("text-optional", true)
                    put("text-anchor", "top")
                    put("text-offset", JSONArray().put(0).put(0.9))
                    put("text-max-width", 8)
                    labelFont?.let { put("text-font", it) }
                })
            })

            // Names of significant POIs (by class or subclass) from z15.
            kept.put(JSONObject().apply {
                put("id", "driver_poi_names")
                put("type", "symbol")
                put("source", source)
                put("source-layer", "poi")
                put("minzoom", 15)
                put(
                    "filter", JSONArray().put("all")
                        .put(JSONArray().put("has").put("name"))
                        // Bookshops are left out.
                        .put(JSONArray().put("!=")
                            .put(JSONArray().put("get").put("subclass")).put("books"))
                        .put(
                            JSONArray().put("any")
                                .put(
                                    JSONArray().put("match")
                                        .put(JSONArray().put("get").put("class"))
                                        .put(stringsToJsonArray(*NightMap.SIGNIFICANT_POI_CLASSES.toTypedArray()))
                                        .put(true).put(false)
                                )
                                .put(
                                    JSONArray().put("match")
                                        .put(JSONArray().put("get").put("subclass"))
                                        .put(stringsToJsonArray(*NightMap.SIGNIFICANT_POI_SUBCLASSES.toTypedArray()))
                                        .put(true).put(false)
                                )
                        )
                )
                put("layout", JSONObject().apply {
                    put("text-field", JSONArray().put("get").put("name"))
                    put("text-size", 11.5)
                    put("text-max-width", 8)
                    put("text-padding", 6)
                    (poiFont ?: labelFont)?.let { put("text-font", it) }
                })
                put("paint", JSONObject().apply { put("text-opacity", 0.72) })
            })
        }
        root.put("layers", kept)
    }

    /**
     * Builds the label list that a "match" expression compares against.
     */
    private fun stringsToJsonArray(vararg values: String): JSONArray = JSONArray().also { array ->
        for (value in values) array.put(value)
    }

    /** Returns [styleJson] recoloured; on any error, returns the input unchanged. */
    fun convert(
        styleJson: String,
        palette: NightMap.Palette,
        forDriving: Boolean = true,
    ): String = runCatching {
        val root = JSONObject(styleJson)
        // Simplifying first means the added layers also get the palette colours and halo set
        // below.
        if (forDriving) simplifyForDriver(root)
        // With no layers array the input string is returned as it was.
        val layers = root.optJSONArray("layers") ?: return@runCatching styleJson
        for (i in 0 until layers.length()) {
            val layer = layers.optJSONObject(i) ?: continue
            val type = layer.optString("type")
            val id = layer.optString("id")
            // Thin out road shields with wider spacing and padding.
            if (type == "symbol" && shieldLayer(id)) {
                layer.optJSONObject("layout")?.apply {
                    put("symbol-spacing", SHIELD_SPACING)
                    put("text-padding", 8)
                }
            }
            // A missing paint object is created so the text colours below can be set.
            val paint = layer.optJSONObject("paint") ?: JSONObject().also { layer.put("paint", it) }
            // The keys are copied first because the object is written to inside the loop.
            for (key in paint.keys().asSequence().toList()) {
                // The suffix match catches every colour property, such as fill-color and
                // text-halo-color.
                if (!key.endsWith("color")) continue
                val role = NightMap.role(type, id, key)
                paint.put(key, recolor(paint.get(key), role, palette))
            }
            // Text labels get a palette text colour and halo where the style sets none.
            if (type == "symbol") {
                val hasText = layer.optJSONObject("layout")?.has("text-field") == true
                if (hasText) {
                    // An existing text-color was already recoloured above, so only missing ones
                    // are added.
                    if (!paint.has("text-color")) paint.put("text-color", palette.get(NightMap.role(type, id, "text-color")))
                    if (!paint.has("text-halo-color")) {
                        paint.put("text-halo-color", palette.get(NightMap.Role.HALO))
                        // A default width is added only with a halo colour that was added here.
                        if (!paint.has("text-halo-width")) paint.put("text-halo-width", 1.2)
                    }
                }
            }
        }
        // This runs after recolouring, so the building colour replaces whatever the loop above
        // set.
        if (forDriving) {
            // Buildings only from z15, filled with the palette's building colour.
            for (i in 0 until layers.length()) {
                val building = layers.optJSONObject(i) ?: continue
                if (building.optString("id") != "building") continue
                building.put("minzoom", 15)
                building.optJSONObject("paint")?.run {
                    remove("fill-outline-color")
                    put("fill-color", palette.get(NightMap.Role.BUILDING))
                    put("fill-opacity", 1.0)
                    put("fill-antialias", true)
                }
            }
        }
        root.toString()
    }.getOrElse { styleJson }
}
