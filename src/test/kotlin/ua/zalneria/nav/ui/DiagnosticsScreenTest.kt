/*
 * Fills the diagnostics screen with a GNSS fix and a Wi-Fi scan of two stored keys, then checks
 * the counts and the position shown. It opens the report and sends it. The share intent must use
 * the authority formed from the package name plus ".share". The single zip in the cache's share
 * folder must hold journal.txt.
 */
package ua.zalneria.nav.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.RadioObservation
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub

class DiagnosticsScreenTest : ScreenTest() {
    @Test fun showsTheFixAndTheScanThenSharesTheReportZip() {
        // Both keys that the scan reports are stored first, so they count as known.
        runBlocking { dao.upsert(listOf(wifi("W:1"), wifi("W:2"))) }
        show { DiagnosticsScreen {} }
        val t = SystemClock.elapsedRealtime()
        NavHub.submit(GnssFix(t, LatLon(50.45, 30.52), 5.0, speedMps = 0.0))
        NavHub.onRadioScan(RadioKind.WIFI, t, listOf(RadioObservation("W:1", RadioKind.WIFI, -60), RadioObservation("W:2", RadioKind.WIFI, -70)))
        text { it.startsWith("0 / 0 / 2") } // seen / usable / known Wi-Fi
        text { it.startsWith("50.4") }

        click(R.string.rep_title)
        click(R.string.rep_send)
        val chooser = await { shadowOf(activity).nextStartedActivity }
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${ctx.packageName}.share", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // single() also requires exactly one file in the share folder.
        assertNotNull(ZipFile(File(ctx.cacheDir, "share").listFiles()!!.single()).getEntry("journal.txt"))
    }
}
