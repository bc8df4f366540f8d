/*
 * Runs with Ukrainian resources. Turning on raw recording must store the setting and open a
 * recorder. Choosing English from the navigation category must store "en" and switch NavHub.str to
 * English strings.
 */
package ua.zalneria.nav.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub

@Config(qualifiers = "uk-w400dp-h2400dp")
class SettingsScreenTest : ScreenTest() {
    @Test fun aToggleIsStoredAndAppliedAndEnglishIsChosen() {
        show { SettingsScreen() }
        click(R.string.cat_record)
        click(R.string.st_record)
        await { NavHub.recorder } // applySettings opened the recording file
        assertTrue(NavHub.prefs.settings.value.recordRaw)

        activity.onBackPressedDispatcher.onBackPressed() // back to the overview
        click(R.string.st_nav)
        // The Ukrainian title is checked before the switch, so the English one after it shows a
        // real change.
        assertEquals("Налаштування", NavHub.str(R.string.tab_settings))
        click(R.string.lang_en)
        assertEquals("en", NavHub.prefs.settings.value.lang)
        assertEquals("Settings", NavHub.str(R.string.tab_settings))
    }
}
