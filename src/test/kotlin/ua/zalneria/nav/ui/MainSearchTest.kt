/*
 * Writes the test graph and a one-line search index whose only street lies at grid node (2,2),
 * loads both, and submits a position near node (0,0). Typing part of the street name in the search
 * overlay lists the street, and picking it shows the preview with the go button. Once a route
 * exists, pressing go must show the text of the route's next maneuver.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.File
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
class MainSearchTest : ScreenTest() {
    @Test fun aStreetFoundIsPreviewedAndGoShowsTheManeuver() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val dir = Navigation.dir(ctx)
        TestGraph.write(File(dir, "ua-car.graph"))
        val east = TestGraph.pos(2, 2)
        // Tab-separated line with the kind and name first and latitude and longitude last; the
        // other fields are left blank or hold the city text.
        File(dir, "ua.search").writeText("STREET\tвулиця Східна\t\t\t\tКиїв\t\t${east.lat}\t${east.lon}\n")
        Navigation.load(ctx, reason = "тест")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { Navigation.ui.value.takeIf { it.graphLoaded && it.searchLoaded } }
        val start = TestGraph.pos(0, 0).let { LatLon(it.lat, it.lon + 0.0006) }
        NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), start, 5.0, 0.0))

        click(R.string.nav_search_hint)
        // The text field is found by its SetText action and filled through that action, as typing
        // would fill it.
        await { nodes().firstOrNull { SemanticsActions.SetText in it.config } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Східна"))
        click("вулиця Східна")
        text { it == activity.getString(R.string.nav_go) }
        await { Navigation.ui.value.route }
        click(R.string.nav_go)
        text { t ->
            val ui = Navigation.ui.value
            // Reads the maneuver at the live progress index, so the check follows the route as it
            // advances; the text must start with the first part of maneuverText.
            ui.progress?.let { ui.route?.maneuvers?.getOrNull(it.nextIdx) }?.let { t.startsWith(maneuverText(activity, it).first) } == true
        }
    }
}
