package ua.zalneria.nav.ui

import android.Manifest
import android.location.LocationManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.NavService

@Config(application = NavApp::class)
class MainMarkerTest : ScreenTest() {
    @Test fun aGnssFixEndsThePositionSearch() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val acquiring = activity.getString(R.string.map_acquiring)
        text { it == acquiring }
        val svc = Robolectric.buildService(NavService::class.java).create().startCommand(0, 1).get()
        val lm = shadowOf(svc.getSystemService(LocationManager::class.java))
        await {
            lm.simulateLocation(Hub.gpsFix(50.45, 30.52))
            nodes().takeIf { ns -> ns.isNotEmpty() && ns.none { acquiring in it.texts() } }
        }
    }
}
