/*
 * Writes an empty local tile file and a one-layer style into the navigation data folder, picks the
 * dark map theme and opens the activity, which shows the position-search text. A started
 * NavService is then fed simulated GPS locations until that text is gone. After that the map's
 * position source must hold a feature, and the style's first layer must carry the night water
 * colour instead of the one written here.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.location.LocationManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.NavService

@Config(application = NavApp::class)
class MainMarkerTest : ScreenTest() {
    @Test fun aGnssFixEndsThePositionSearchAndPlacesTheMarkerOnTheNightMap() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Local tiles with their style, and the dark theme.
        val dir = Navigation.dir(ctx)
        File(dir, "ua.pmtiles").writeText("")
        File(dir, "style").mkdirs()
        File(dir, "style/style.json").writeText("""{"version":8,"sources":{},"layers":[{"id":"water","type":"fill","paint":{"fill-color":"#abcdef"}}]}""")
        NavHub.prefs.update { it.copy(mapTheme = "dark") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val acquiring = activity.getString(R.string.map_acquiring)
        text { it == acquiring }
        // Locations are simulated on the service's LocationManager, so the service is created and
        // started before any is sent.
        val svc = Robolectric.buildService(NavService::class.java).create().startCommand(0, 1).get()
        val lm = shadowOf(svc.getSystemService(LocationManager::class.java))
        await {
            // The location is simulated again on every pass of await, so one sent before the app
            // listened is not lost.
            lm.simulateLocation(Hub.gpsFix(50.45, 30.52))
            nodes().takeIf { ns -> ns.isNotEmpty() && ns.none { acquiring in it.texts() } }
        }
        val map = Hub.map(activity)!!
        // Calls nodes() for its looper idling and layout, then waits until the style is loaded and
        // the position source holds at least one feature.
        val style = await { nodes(); map.style?.takeIf { s -> s.getSourceAs<GeoJsonSource>("position")!!.querySourceFeatures(null).isNotEmpty() } }
        // The night palette's water.
        assertEquals("#0e2238", JSONObject(style.json).getJSONArray("layers").getJSONObject(0).getJSONObject("paint").getString("fill-color"))
    }
}
