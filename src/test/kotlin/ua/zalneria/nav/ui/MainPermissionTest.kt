/*
 * Opens the activity without the location permission and expects the permission prompt. It then
 * grants the permission and cycles pause and resume so the activity sees the grant, after which
 * the map screen's search hint must show.
 */
package ua.zalneria.nav.ui

import android.Manifest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R

@Config(application = NavApp::class)
class MainPermissionTest : ScreenTest() {
    @Test fun asksForLocationUntilGrantedThenShowsTheMap() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = c.get()
        text { it == activity.getString(R.string.perm_title) }
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        c.pause().resume()
        text { it == activity.getString(R.string.nav_search_hint) }
    }
}
