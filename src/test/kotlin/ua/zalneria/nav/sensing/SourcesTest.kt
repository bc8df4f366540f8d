/*
 * Feeds each sensing source through Robolectric's shadow system services and checks what reaches
 * NavHub: diagnostic counts, source state texts and recorded measurement lines. The class extends
 * HubTest, so location is granted and NavHub is set up before each test, and scope is cancelled
 * after it. The radio test stores known emitters first, so the seen, usable and known counts
 * differ. The inertial and group tests capture the lines starting with "P|" and "F|" through
 * Hub.recorded.
 */
package ua.zalneria.nav.sensing

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSensor
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.group.GroupCodec
import ua.zalneria.core.model.RadioKind
import ua.zalneria.nav.R
import ua.zalneria.nav.data.EmitterEntity
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.Hub.app
import ua.zalneria.nav.service.Hub.await
import ua.zalneria.nav.service.HubTest

class SourcesTest : HubTest() {
    /**
     * Every known emitter shares one position; only the key and the kind vary.
     */
    private fun known(key: String, kind: RadioKind) =
        EmitterEntity(key, kind.ordinal, 5, 5.0, 50.45, 30.52, 100.0, 0L, 0L, null)

    @Test fun wifiScanAndCellInfoReachOnRadioScan() {
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("255").setMnc("01").setTac(7).setCi(1234).build()).build()
        runBlocking {
            // Both keys match what the scans below produce, so each one counts as known.
            NavHub.db.emitters().upsert(listOf(known("W:00:11:22:33:44:55", RadioKind.WIFI), known("LTE:255-01-7-1234", RadioKind.CELL)))
        }
        // A phone hotspot and a locally administered address are seen but not usable.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf("Home5" to "00:11:22:33:44:55", "iPhone" to "00:aa:bb:cc:dd:ee", "Office" to "02:11:22:33:44:66").map { (ssid, bssid) ->
                ShadowScanResult.newInstance(ssid, bssid, "", -60, 2412).apply { timestamp = SystemClock.elapsedRealtime() * 1000 }
            })
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallbackCellInfos(listOf(cell))
        WifiSource(app, scope).start { 30_000L }
        CellSource(app, scope).start { 4_000L }
        // This broadcast, with EXTRA_RESULTS_UPDATED true, hands the shadow scan results to
        // WifiSource.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        // Waits until both stored keys have been matched.
        val d = await { NavHub.diag.value.takeIf { it.wifiKnown == 1 && it.cellsKnown == 1 } }
        // Of the three results only Home5 is usable, and it is also the only known one.
        assertEquals(listOf(3, 1), listOf(d.wifiSeen, d.wifiUsable))
        // The Wi-Fi state text begins with s_wifi_val filled with 1 and 3.
        assertTrue(d.sources.getValue("Wi-Fi").state.startsWith(app.getString(R.string.s_wifi_val, 1, 3)))
        assertEquals(1, d.cellsSeen)
    }

    @Test fun gnssWithLocationOffSaysSo() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        GnssSource(app).start(1000L)
        // GnssSource works on a looper thread named "gnss". That looper is found and idled so the
        // disabled provider gets reported.
        shadowOf(await { ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "gnss" } }).idle()
        assertEquals(app.getString(R.string.s_loc_disabled), NavHub.diag.value.sources.getValue("GNSS").state)
    }

    @Test fun aStepPatternOnTheAccelerometerGivesStepEvents() {
        val sm = app.getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(acc).setName("accel")
        // The accelerometer is registered before InertialSource starts, so the source has one to
        // find.
        shadowOf(sm).addSensor(acc)
        val inertial = InertialSource(app)
        // Event times start from now and advance in nanoseconds, 20 ms apart.
        val t0 = SystemClock.elapsedRealtimeNanos()
        val lines = Hub.recorded({ l -> l.count { it.startsWith("P|") } >= 3 }) {
            inertial.start(powerSave = false)
            // 2.5 steps a second: 200 ms at 7 m/s², 200 ms at 13 m/s², sampled every 20 ms
            for (i in 0 until 80) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setTimestamp(t0 + i * 20_000_000L)
                .setValues(floatArrayOf(0f, 0f, if (i / 10 % 2 == 0) 7f else 13f)).build())
        }
        inertial.quit()
        // One step line per 400 ms cycle gives 4.
        assertEquals(4, lines.count { it.startsWith("P|") })
    }

    @Test fun groupLinkAdvertisesEncryptedAndTakesAPeerFix() {
        val code = "zelena-dibrova-7"
        NavHub.prefs.update { it.copy(groupEnabled = true, groupCode = code) }
        // The group settings take effect only once applySettings runs.
        NavHub.applySettings()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // The adapter has to be enabled and support multiple adverts before GroupLink can turn
        // active.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        await { GroupLink.active.takeIf { it } }
        // Waits for a state with no own position, the case in which a peer's advert turns into a
        // PeerFix.
        await { NavHub.state.value?.takeIf { it.pos == null } }
        // A peer's advert while this phone has no fix becomes a PeerFix.
        val peer = GroupCodec(code).encode(LatLon(50.46, 30.53), 8.0, true, System.currentTimeMillis() / 1000)
        // The record holds one AD structure. Its length byte is peer.size + 3, covering the type
        // byte, two company id bytes and the payload. Type -1 is 0xFF, manufacturer-specific data.
        val record = ScanRecord.parseFromBytes(byteArrayOf((peer.size + 3).toByte(), -1, -1, -1) + peer)
        val ble = BleSource(app, scope)
        val lines = Hub.recorded({ l -> l.any { it.startsWith("F|") } }) {
            ble.start(powerSave = false)
            // Each registered scan callback receives the result directly.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(1, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), record, -70, 0L))
            }
        }
        ble.stop()
        assertTrue(lines.single { it.startsWith("F|") }.contains("50.46"))
        assertEquals(1, GroupLink.peers.value.size)
        // The own position goes out encrypted under the group code.
        val own = await { NavHub.state.value?.pos }
        GroupLink.start(app, scope)
        val sent = await { shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData }
            .manufacturerSpecificData[GroupLink.COMPANY_ID]
        GroupLink.stop(app)
        // The same code decodes the advert back to the own latitude within 1e-4.
        assertEquals(own.lat, GroupCodec(code).decode(sent)!!.pos.lat, 1e-4)
        assertNull(GroupCodec("another-code-42").decode(sent))
    }
}
