/*
 * NavHub runs end to end under Robolectric, initialised again for each test. Fixes go in through
 * submit, pass the hub's inbox, and come out on state and guidance. Side paths are checked as
 * well: recording to codec files, logging to the events table and the report zip, and holding the
 * estimate while asleep. Fixes carry the shadowed device clock's elapsedRealtime, and tests move
 * that clock with ShadowSystemClock to make new states appear.
 */
package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.replay.MeasurementCodec
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.service.Hub.await
import ua.zalneria.nav.service.Hub.drain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavHubTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))

    @After fun tearDown() = NavHub.db.close()

    /**
     * A stationary fix with 5 m accuracy at the current device time.
     */
    private fun fix() = GnssFix(SystemClock.elapsedRealtime(), LatLon(50.45, 30.52), 5.0, speedMps = 0.0)

    @Test fun measurementsComeOutAsStateAndGuidance() {
        NavHub.submit(fix())
        val g = await { NavHub.guidance.value?.takeIf { it.position.pos != null } }
        assertEquals(50.45, g.position.pos!!.lat, 0.001)
        assertNotNull(NavHub.state.value?.pos)
    }

    @Test fun eventLogLandsInTheEventsTableAndTheReport() {
        // The text holds exact coordinates. The report's journal is expected to keep the word but
        // not the coordinate as written.
        NavHub.logEvent("подія 50.45012, 30.52345")
        await { runBlocking { NavHub.db.events().all() }.takeIf { it.isNotEmpty() } }
        // buildReport(false) yields a zip file containing journal.txt and info.txt. The info file
        // mentions settings.
        val zip = ZipFile(runBlocking { NavHub.buildReport(false) })
        val journal = zip.getInputStream(zip.getEntry("journal.txt")).reader().readText()
        assertTrue(journal.contains("подія"))
        assertFalse(journal.contains("50.45012"))
        assertTrue(zip.getInputStream(zip.getEntry("info.txt")).reader().readText().contains("settings"))
    }

    @Test fun recordingWritesCodecLinesAndTestModeWithholdsGnss() {
        drain() // the inbox consumer is waiting, so the fix comes after the switches
        NavHub.setRecording(true)
        NavHub.setTestMode(true)
        val f = fix()
        NavHub.submit(f)
        // In test mode the submitted fix shows up as testTruth, while lastGnss stays null.
        assertEquals(f, await { NavHub.testTruth })
        assertNull(NavHub.lastGnss)
        assertTrue(NavHub.diag.value.testMode)
        NavHub.setTestMode(false)
        NavHub.setRecording(false)
        // Draining lets the inbox finish before the recording file is read.
        drain()
        val lines = NavHub.recentRecordings().first().readLines()
        assertTrue(MeasurementCodec.encode(f) in lines)
        // The two I| lines end in 1 and then 0, matching test mode being turned on and off while
        // recording.
        assertEquals(listOf("1", "0"), lines.filter { it.startsWith("I|") }.map { it.substringAfterLast('|') })
        NavHub.submit(fix())
        drain()
        // Once test mode is off, a fresh fix reaches lastGnss again.
        assertNotNull(NavHub.lastGnss)
    }

    @Test fun sleepHoldsTheEstimateUntilWake() {
        // With the hub running, moving the device clock makes new states appear without further
        // fixes.
        NavHub.setRunning(true)
        NavHub.submit(fix())
        val s0 = await { NavHub.state.value?.takeIf { it.pos != null } }
        NavHub.setSleeping(true)
        assertTrue(NavHub.sleeping.value)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val asleep = await { NavHub.state.value?.takeIf { it.t > s0.t } }
        // A later state taken while asleep keeps sigma unchanged to within 1e-9, so the estimate
        // is held.
        assertEquals(s0.sigmaM, asleep.sigmaM, 1e-9)
        NavHub.setSleeping(false)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // After waking, 5 s with no fix lets sigma grow above its starting value.
        await { NavHub.state.value?.takeIf { it.t > asleep.t && it.sigmaM > s0.sigmaM } }
        NavHub.setRunning(false)
        assertFalse(NavHub.running.value)
    }
}
