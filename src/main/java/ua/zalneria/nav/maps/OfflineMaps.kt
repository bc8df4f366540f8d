package ua.zalneria.nav.maps

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import ua.zalneria.core.sky.NightMap
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import java.io.File
import kotlin.math.floor
import kotlin.math.pow

/** The online OpenFreeMap style: the default of [OfflineMaps.styleUrl]. */
const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * The oblasts, each with its bounding box. Boxes overlap (29.25–32.2 and 29.6–32.95), so one
 * point can fall in several.
 */
val OBLASTS: List<Oblast> = listOf(
    Oblast("Вінницька", 27.35, 47.95, 30.05, 49.9), Oblast("Волинська", 23.55, 50.25, 26.2, 51.95),
    Oblast("Дніпропетровська", 32.85, 47.4, 36.3, 49.3), Oblast("Донецька", 36.5, 46.85, 39.0, 49.25),
    Oblast("Житомирська", 27.15, 49.55, 29.65, 51.65), Oblast("Закарпатська", 22.1, 47.85, 24.65, 49.1),
    Oblast("Запорізька", 34.15, 46.05, 37.25, 48.2), Oblast("Івано-Франківська", 23.6, 47.7, 25.8, 49.55),
    Oblast("Київська і Київ", 29.25, 49.15, 32.2, 51.55), Oblast("Кіровоградська", 30.75, 47.7, 33.9, 49.25),
    Oblast("Луганська", 37.8, 47.8, 40.25, 50.1), Oblast("Львівська", 22.6, 48.7, 25.5, 50.65),
    Oblast("Миколаївська", 30.2, 46.3, 33.2, 48.25), Oblast("Одеська", 28.2, 45.2, 31.0, 48.0),
    Oblast("Полтавська", 32.0, 48.75, 35.5, 50.6), Oblast("Рівненська", 25.05, 50.0, 27.7, 51.95),
    Oblast("Сумська", 32.95, 50.1, 35.65, 52.4), Oblast("Тернопільська", 24.7, 48.5, 26.7, 50.3),
    Oblast("Харківська", 34.8, 48.55, 38.1, 50.45), Oblast("Херсонська", 32.2, 45.95, 35.3, 47.6),
    Oblast("Хмельницька", 26.0, 48.45, 28.0, 50.6), Oblast("Черкаська", 29.6, 48.45, 32.95, 50.25),
    Oblast("Чернівецька", 24.95, 47.7, 27.5, 48.7), Oblast("Чернігівська", 30.4, 50.55, 33.5, 52.4),
    Oblast("АР Крим і Севастополь", 32.45, 44.35, 36.7, 46.3),
)

/**
 * Offline map regions (per oblast) and the choice of map style: local tiles
 * when present, otherwise the online OpenFreeMap style.
 */
object OfflineMaps {

    /** Online style: used when no local tiles are present and as the source for offline downloads.
     *  A setting: [STYLE_URL] unless a run (system property zalneria.style.url) or a test points it elsewhere. */
    var styleUrl: String = System.getProperty("zalneria.style.url") ?: STYLE_URL

    /** Max offline zoom. */
    const val MAX_ZOOM = 14.0

    private val _regions = MutableStateFlow<Map<String, RegionState>>(emptyMap())
    val regions: StateFlow<Map<String, RegionState>> = _regions

    // Live offline-region handles keyed by oblast name; pause/delete go through these.
    private val handles = HashMap<String, OfflineRegion>()

    // The online source style.json, captured on the first online load and reused
    // for later restyling.
    private var onlineSourceJson: String? = null

    /**
     * Lists the stored offline regions, keeps their handles (so pause/delete
     * work) and refreshes their status asynchronously.
     */
    fun refresh(ctx: Context) {
        val manager = OfflineManager.getInstance(ctx)
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(result: Array<OfflineRegion>?) {
                result?.forEach { region ->
                    val name = String(region.metadata, Charsets.UTF_8)
                    handles[name] = region
                    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            status?.let { publish(name, it) }
                        }
                        override fun onError(error: String) { /* keep last known state */ }
                    })
                }
            }
            override fun onError(error: String) {
                NavHub.logEvent(NavHub.logStr(R.string.om_list_err, error))
            }
        })
    }

    /** Download an oblast's tiles from the online style. Updates RegionState as it goes. */
    fun download(ctx: Context, o: Oblast) {
        val manager = OfflineManager.getInstance(ctx)
        // A region needing more tiles than this limit reports mapboxTileCountLimitExceeded instead
        // of finishing.
        manager.setOfflineMapboxTileCountLimit(1_000_000L)

        // Resume if we already have a handle for this oblast (paused, not deleted).
        val existing = handles[o.name]
        // A resumed region keeps its existing RegionState, and the estimate below is not
        // republished.
        if (existing != null) { resume(existing, o.name); return }

        val bounds = LatLngBounds.from(o.north, o.east, o.south, o.west)
        val def = OfflineTilePyramidRegionDefinition(
            styleUrl, bounds, 0.0, MAX_ZOOM, ctx.resources.displayMetrics.density
        )

        // The estimate stands in as required until the first real status arrives through publish.
        _regions.update { it + (o.name to RegionState(o.name, true, 0, estimateTiles(o), 0, false)) }

        manager.createOfflineRegion(def, o.name.toByteArray(Charsets.UTF_8),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    handles[o.name] = region
                    NavHub.logEvent(NavHub.logStr(R.string.om_downloading, o.name))
                    resume(region, o.name)
                }
                override fun onError(error: String) {
                    _regions.update { it + (o.name to
                            RegionState(o.name, false, 0, 0, 0, false, error)) }
                }
            })
    }

    private fun resume(region: OfflineRegion, name: String) {
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                publish(name, status)
                // A region with a required count of 0 counts as complete on its first status.
                if (status.completedResourceCount >= status.requiredResourceCount) {
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    NavHub.logEvent(NavHub.logStr(
                        R.string.om_ready, name, (status.completedResourceSize / 1_048_576).toInt()))
                }
            }
            override fun onError(error: OfflineRegionError) {
                _regions.update { map ->
                    val message = error.message
                    // Keeps any progress already published and only attaches the error. An oblast
                    // with no entry gets a fresh failed state.
                    map + (name to (map[name]?.copy(error = message)
                        ?: RegionState(name, false, 0, 0, 0, false, message)))
                }
            }
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                _regions.update { map ->
                    val message = NavHub.str(R.string.om_limit, limit.toInt())
                    map + (name to (map[name]?.copy(error = message)
                        ?: RegionState(name, false, 0, 0, 0, false, message)))
                }
            }
        })
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }

    fun pause(name: String) {
        handles[name]?.setDownloadState(OfflineRegion.STATE_INACTIVE)
        // Pause only clears the downloading flag. Counts are kept, and an oblast with no entry is
        // left untouched.
        _regions.update { map ->
            map.mapValues { (k, v) ->
                if (k == name) v.copy(downloading = false) else v
            }
        }
    }

    fun delete(name: String) {
        // An unknown name returns without touching regions.
        val region = handles.remove(name) ?: return
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                // The entry is dropped only after the store confirms deletion. On error the handle
                // is already gone but the state stays.
                _regions.update { it.toMutableMap().apply { remove(name) }.toMap() }
            }
            override fun onError(error: String) {
                NavHub.logEvent(NavHub.logStr(R.string.om_delete_err, name, error))
            }
        })
    }

    /** Publishes a region's download status to [regions]. */
    private fun publish(name: String, status: OfflineRegionStatus) {
        val completed = status.completedResourceCount
        val required = status.requiredResourceCount
        val state = RegionState(
            name,
            status.downloadState == OfflineRegion.STATE_ACTIVE && completed < required,
            completed,
            required,
            status.completedResourceSize,
            completed >= required,
        )
        _regions.update { it + (name to state) }
    }

    /** Tile-pyramid estimate for the UI summary (exact count only known after fetch). */
    fun estimateTiles(o: Oblast, maxZoom: Int = 14): Long {
        var total = 0L
        // The sum runs over every zoom from 0 through maxZoom. The default of 14 matches MAX_ZOOM.
        for (z in 0..maxZoom) {
            val n = 2.0.pow(z.toDouble())
            val x0 = tileX(n, o.west); val x1 = tileX(n, o.east)
            val y0 = tileY(n, o.north); val y1 = tileY(n, o.south)
            // The x and y ranges are inclusive, so a box inside one tile counts 1. Zoom 0 always
            // adds exactly 1.
            total += (x1 - x0 + 1) * (y1 - y0 + 1)
        }
        return total
    }
    /**
     * At zoom 1 (n = 2), lon 0 gives floor(0.5 * 2) = 1, the eastern column.
     */
    private fun tileX(n: Double, lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong()
    private fun tileY(n: Double, lat: Double): Long {
        val r = Math.toRadians(lat)
        // Web Mercator row: y grows southward, so the north edge gives the smaller row. For
        // example, lat 0 gives n/2, which is row 1 at zoom 1.
        return floor(((1.0 - kotlin.math.ln(kotlin.math.tan(r) + 1.0 / kotlin.math.cos(r)) / Math.PI) / 2.0) * n).toLong()
    }

    /** A style builder for the live map: the local style when tiles are present, else the online style. */
    fun styleBuilder(ctx: Context): Style.Builder {
        val dir = Navigation.dir(ctx)
        val pmtiles = File(dir, "ua.pmtiles")
        val localStyle = File(dir, "style/style.json")
        return if (pmtiles.exists() && localStyle.exists()) {
            // {MAPS} in the local style is replaced with the absolute data directory so that tile
            // and asset paths resolve on disk.
            Style.Builder().fromJson(localStyle.readText().replace("{MAPS}", dir.absolutePath))
        } else {
            // Not downloaded yet: stream the style online.
            Style.Builder().fromUri(styleUrl)
        }
    }

    /** Whether the local tile archive is present. */
    fun hasOwnTiles(ctx: Context): Boolean =
        File(Navigation.dir(ctx), "ua.pmtiles").exists()

    /**
     * Apply the map style for the given theme name and dark flag.
     *  1. Local tiles present -> the local style.json, repainted with NightStyle.
     *  2. No local tiles -> the OpenFreeMap style, repainted with NightStyle
     *     (its source JSON is cached after the first load).
     */
    fun applyStyle(ctx: Context, m: MapLibreMap, theme: String, dark: Boolean, loaded: (Style) -> Unit) {
        val dir = Navigation.dir(ctx)
        val pmtiles = File(dir, "ua.pmtiles")
        val localStyle = File(dir, "style/style.json")
        val pal = NightMap.paletteByName(theme)

        // The cached JSON is read once into a local so that the null check and its use see the
        // same value.
        val src = onlineSourceJson
        when {
            // local tiles: serve from the filesystem
            pmtiles.exists() && localStyle.exists() ->
                m.setStyle(Style.Builder().fromJson(
                    NightStyle.convert(
                        localStyle.readText().replace("{MAPS}", dir.absolutePath), pal, dark)
                )) { loaded(it) }
            // Restyling from the cached source JSON avoids another network fetch.
            src != null ->
                m.setStyle(Style.Builder().fromJson(
                    NightStyle.convert(src, pal, dark)
                )) { loaded(it) }
            else ->
                m.setStyle(Style.Builder().fromUri(styleUrl)) { l ->
                    // keep the original source style (before conversion) for later restyling
                    val original = l.json
                    // A style whose JSON is 200 characters or shorter is passed to loaded
                    // unconverted and is not cached, so the next call fetches the online style
                    // again.
                    if (original.length > 200) {
                        onlineSourceJson = original
                        // apply the converted style
                        m.setStyle(Style.Builder().fromJson(
                            NightStyle.convert(original, pal, dark)
                        )) { loaded(it) }
                    } else loaded(l)
                }
        }
    }

}
