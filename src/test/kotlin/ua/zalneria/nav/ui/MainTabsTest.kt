package ua.zalneria.nav.ui

import android.Manifest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R

@Config(application = NavApp::class)
class MainTabsTest : ScreenTest() {
    @Test fun theMenuOpensSettingsWithItsDataPageDiagnosticsAndBridges() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each menu item, and a line that only its tab shows.
        for ((item, shown) in listOf(R.string.tab_settings to R.string.st_nav, R.string.tab_diag to R.string.rep_title, R.string.br_title to R.string.br_refresh)) {
            click(R.string.menu)
            click(item)
            text { it == activity.getString(shown) }
            activity.onBackPressedDispatcher.onBackPressed()
            text { it == activity.getString(R.string.nav_search_hint) }
        }
        // Settings -> Data needs WorkManager, which the app starts on first use (this test sets none up).
        click(R.string.menu)
        click(R.string.tab_settings)
        click(R.string.cat_data)
        text { it == activity.getString(R.string.st_closures) }
    }
}
