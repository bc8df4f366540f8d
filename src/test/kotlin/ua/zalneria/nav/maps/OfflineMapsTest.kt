/*
 * Checks offline region downloads and style loading on Robolectric's main looper. The tests run
 * the looper by hand, task by task, so they can observe intermediate download states. Region
 * progress is read from OfflineMaps.regions, keyed by oblast name, and tile counts are compared
 * with estimateTiles. The style test points styleUrl at a local server and clears the cached
 * source JSON through reflection. It puts STYLE_URL back at the end.
 */
package ua.zalneria.nav.maps

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.engine.NavHub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineMapsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The download advances only as these tests run main-looper tasks, one at a time or until
     * idle.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Before fun setUp() = NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))

    @After fun tearDown() = NavHub.db.close()
    /**
     * first throws NoSuchElementException if no entry in OBLASTS has exactly that name.
     */
    private fun oblast(name: String) = OBLASTS.first { it.name == name }

    @Test
    fun downloadShowsProgressThenComplete() {
        val o = oblast("Чернівецька")
        OfflineMaps.download(ctx, o)
        // required is already set from estimateTiles before any looper task runs.
        assertEquals(OfflineMaps.estimateTiles(o), OfflineMaps.regions.value[o.name]!!.required)
        val seen = mutableListOf<RegionState>()
        // A snapshot is taken after every task, so a state with partial progress can be caught.
        while (!looper.isIdle) { looper.runOneTask(); seen += OfflineMaps.regions.value[o.name]!! }
        assertTrue(seen.any { it.downloading && it.completed in 1 until it.required })
        val done = OfflineMaps.regions.value[o.name]!!
        assertTrue(done.complete && !done.downloading)
        assertEquals(OfflineMaps.estimateTiles(o), done.completed)
    }

    @Test
    fun pauseThenDelete() {
        val o = oblast("Волинська")
        OfflineMaps.download(ctx, o)
        // Runs until at least one tile is counted, so the pause hits a download already under way.
        while (OfflineMaps.regions.value[o.name]!!.completed == 0L) looper.runOneTask()
        OfflineMaps.pause(o.name)
        looper.idle()
        val paused = OfflineMaps.regions.value[o.name]!!
        // A paused region keeps its progress but is neither downloading nor complete.
        assertFalse(paused.downloading || paused.complete)
        assertTrue(paused.completed > 0)
        OfflineMaps.delete(o.name)
        looper.idle()
        // delete removes the region's entry from the map entirely.
        assertNull(OfflineMaps.regions.value[o.name])
    }

    @Test
    fun estimateTilesCoversTheBoxAtEachZoom() {
        val kyiv = oblast("Київська і Київ")
        // One tile a zoom up to 6, then 2 x 2 at zoom 7.
        assertEquals(11L, OfflineMaps.estimateTiles(kyiv, 7))
        // With no zoom argument the default upper zoom applies, giving 31383 for the same box.
        assertEquals(31383L, OfflineMaps.estimateTiles(kyiv))
    }

    @Test
    fun styleIsFetchedCachedAndRecolouredForNight() {
        // Clearing the cached source through reflection makes this test begin with a fetch.
        OfflineMaps::class.java.getDeclaredField("onlineSourceJson").apply { isAccessible = true }.set(OfflineMaps, null)
        val short = """{"version":8,"sources":{},"layers":[]}"""
        // Six water layers make full long enough to be cached, unlike short.
        val layers = (1..6).joinToString(",") { """{"id":"water_$it","type":"fill","paint":{"fill-color":"#abcdef"}}""" }
        val full = """{"version":8,"sources":{},"layers":[$layers]}"""
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(short))
            server.enqueue(MockResponse().setBody(full))
            OfflineMaps.styleUrl = server.url("/style.json").toString()
            var map: MapLibreMap? = null
            // The map is handed over on the main looper, so it exists only after idle().
            MapView(ctx).getMapAsync { map = it }
            looper.idle()
            fun apply(theme: String, dark: Boolean): Style {
                var loaded: Style? = null
                OfflineMaps.applyStyle(ctx, map!!, theme, dark) { loaded = it }
                // Up to 500 rounds, 10 ms apart, idle the looper, where the style callback is
                // delivered. The non-local return leaves apply as soon as a style has loaded.
                repeat(500) { looper.idle(); loaded?.let { return it }; Thread.sleep(10) }
                error("style not loaded")
            }
            // Reads the fill colour of the first layer, water_1.
            fun water(s: Style) = JSONObject(s.json).getJSONArray("layers").getJSONObject(0)
                .getJSONObject("paint").getString("fill-color")
            // Too short: passed on as fetched, not cached.
            assertEquals(short, apply("night", true).json)
            // The second night apply fetches full, and its water colour #abcdef is expected to
            // come back recoloured for night.
            assertEquals("#0e2238", water(apply("night", true)))
            // Cached: the day style comes without another fetch.
            assertEquals("#9ccff2", water(apply("day", false)))
            assertEquals(2, server.requestCount)
        }
        // Restored so later tests use STYLE_URL again.
        OfflineMaps.styleUrl = STYLE_URL
    }
}
