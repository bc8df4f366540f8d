package ua.zalneria.nav.sensing

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.ShadowScanResult
import ua.zalneria.core.model.RadioKind
import ua.zalneria.nav.data.EmitterEntity
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.HubTest
import ua.zalneria.nav.service.Hub.app
import ua.zalneria.nav.service.Hub.await

class RadioSourcesTest : HubTest() {
    private fun known(key: String, kind: RadioKind) =
        EmitterEntity(key, kind.ordinal, 5, 5.0, 50.45, 30.52, 100.0, 0L, 0L, null)

    @Test fun wifiScanAndCellInfoReachOnRadioScan() {
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("255").setMnc("01").setTac(7).setCi(1234).build()).build()
        runBlocking {
            NavHub.db.emitters().upsert(listOf(known("W:00:11:22:33:44:55", RadioKind.WIFI), known("LTE:255-01-7-1234", RadioKind.CELL)))
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Home5", "00:11:22:33:44:55", "", -60, 2412)
                .apply { timestamp = SystemClock.elapsedRealtime() * 1000 }))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallbackCellInfos(listOf(cell))
        WifiSource(app, scope).start { 30_000L }
        CellSource(app, scope).start { 4_000L }
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        val d = await { NavHub.diag.value.takeIf { it.wifiKnown == 1 && it.cellsKnown == 1 } }
        assertEquals(1, d.wifiUsable)
        assertEquals(1, d.cellsSeen)
    }
}
