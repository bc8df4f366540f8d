/*
 * Prefs reads the settings shared-preferences file. A legacy boolean truck key is read as vehicle
 * truck with a truck profile. A change made through update is persisted, so a second Prefs on the
 * same context reads an equal settings value.
 */
package ua.zalneria.nav.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ua.zalneria.core.motion.MotionPreference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun oldTruckFlagBecomesVehicleAndUpdatesSurviveARestart() {
        // commit writes synchronously, so the legacy key is stored before Prefs reads it.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("truck", true).commit()
        val prefs = Prefs(ctx)
        assertEquals("truck", prefs.settings.value.vehicle)
        assertNotNull(prefs.settings.value.truckProfile)
        prefs.update { it.copy(motion = MotionPreference.WALK, heightCm = 180, truckHeightM = 3.5, lang = "en") }
        val again = Prefs(ctx).settings.value
        assertEquals(prefs.settings.value, again)
        // The second Prefs still reads vehicle as truck along with the updated fields.
        assertEquals(listOf(MotionPreference.WALK, 180, 3.5, "en", "truck"),
            listOf(again.motion, again.heightCm, again.truckHeightM, again.lang, again.vehicle))
    }
}
