/*
 * Starts the activity from a geo: link with a query place, over the written test graph, before any
 * position is known. Until a position is submitted the screen shows the route error. A position
 * near the grid's corner then lets a route be built. The preview that shows the go button is
 * checked for two kinds of line it must not contain.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.route.TestGraph
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation

@Config(application = NavApp::class)
class MainGeoRouteTest : ScreenTest() {
    @Test fun aGeoLinkThatStartsTheAppIsRoutedOnceAPositionComes() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestGraph.write(File(Navigation.dir(ctx), "ua-car.graph"))
        Navigation.load(ctx, reason = "тест")
        // A square 30 m off the road.
        val square = TestGraph.pos(2, 2).let { LatLon(it.lat + 0.0003, it.lon) }
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${square.lat},${square.lon}(Площа)"))
        activity = Robolectric.buildActivity(MainActivity::class.java, geo).setup().get()
        text { it == activity.getString(R.string.nav_route_error) }
        // The start lies 0.0006 degrees of longitude east of grid node (0,0): off the node itself
        // but close to the graph.
        val start = TestGraph.pos(0, 0).let { LatLon(it.lat, it.lon + 0.0006) }
        NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), start, 5.0, 0.0))
        await { Navigation.ui.value.route }
        // The preview: the test graph's roads give no via label, and a 30 m gap to the square is no map end.
        val texts = await { nodes().flatMap { it.texts() }.takeIf { activity.getString(R.string.nav_go) in it } }
        // Keeps only the gap message's text after its first placeholder, so a filled-in message
        // can be matched by its ending whatever distance it names.
        val gapNote = activity.resources.getString(R.string.need_map_end_gap0).substringAfter("%1\$s")
        // An empty list means no via line with an empty name was shown, and no line ending in the
        // gap note.
        assertEquals(emptyList<String>(), texts.filter { it == activity.getString(R.string.nav_via, "") || it.endsWith(gapNote) })
    }
}
