/*
 * Checks that a geo: link opened while the UI state's navigating flag is set does not take over at
 * once. The activity first shows the replace prompt, and the destination stays null until the
 * confirm button is clicked. After the click, the destination becomes the link's point.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.update
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.Navigation

@Config(application = NavApp::class)
class MainGeoIntentTest : ScreenTest() {
    @Test fun aGeoLinkAsksBeforeReplacingTheRoute() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sets the navigating flag, the case in which the replace prompt is expected.
        Navigation._ui.update { it.copy(navigating = true) }
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:50.4501,30.5234"))
        activity = Robolectric.buildActivity(MainActivity::class.java, geo).setup().get()
        text { it == activity.getString(R.string.geo_replace_title) }
        check(Navigation.ui.value.destination == null)
        click(R.string.geo_replace_yes)
        // Latitude is compared within 1e-6 because it comes back as a parsed Double.
        await { Navigation.ui.value.destination?.takeIf { Math.abs(it.pos.lat - 50.4501) < 1e-6 } }
    }
}
