/*
 * Passively scans for BLE advertisements carrying manufacturer data under GroupLink.COMPANY_ID and
 * hands each matching packet, with the sender's address and RSSI, to GroupLink.onAdvert. start
 * checks in turn the group setting, the adapter and whether Bluetooth is on, then registers the
 * shared callback. Each failure is reported to NavHub as a BLE source status and leaves scanning
 * off. stop unregisters the same callback, but only when start actually got a scan running.
 */
package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub

/**
 * Пассивное сканирование BLE-адвертов группы: пакеты с manufacturer data
 * 0xFFFF передаются в GroupLink вместе с адресом и RSSI.
 */
class BleSource(private val ctx: Context, private val scope: CoroutineScope) {

    /**
     * Null when the system offers no Bluetooth service; start then reports the missing module
     * instead of scanning.
     */
    private val bluetoothManager: BluetoothManager? =
        ctx.getSystemService(BluetoothManager::class.java)
    /**
     * Becomes true only after startScan returns without throwing, so stop calls stopScan only for
     * a scan this object registered.
     */
    private var scanning = false

    /**
     * One instance serves both start and stop, because stopScan identifies the scan to end by this
     * same callback object.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) =
            onResult(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::onResult)
        }

        override fun onScanFailed(errorCode: Int) {
            NavHub.source("BLE", NavHub.str(ua.zalneria.nav.R.string.s_scan_error, errorCode), false)
        }
    }

    /**
     * Drops results with no scan record, or with no data under the company ID, even though the
     * filter already selects that ID.
     */
    private fun onResult(result: ScanResult) {
        val packed = result.scanRecord?.getManufacturerSpecificData(GroupLink.COMPANY_ID)
            ?: return
        GroupLink.onAdvert(result.device.address, packed, result.rssi)
    }

    @SuppressLint("MissingPermission")
    fun start(powerSave: Boolean) {
        // With group mode disabled, the method returns without scanning and publishes no source
        // status.
        if (!NavHub.settings.value.groupEnabled) return
        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            NavHub.source("BLE", NavHub.str(ua.zalneria.nav.R.string.s_no_module), false)
            return
        }
        if (!adapter.isEnabled) {
            NavHub.source("BLE", NavHub.str(ua.zalneria.nav.R.string.s_ble_off), false)
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder()
            .setScanMode(
                if (powerSave) ScanSettings.SCAN_MODE_LOW_POWER
                else ScanSettings.SCAN_MODE_BALANCED
            ).build()
        // Фильтр по manufacturer data 0xFFFF.
        val filters = listOf(
            ScanFilter.Builder()
                .setManufacturerData(GroupLink.COMPANY_ID, ByteArray(0))
                .build()
        )
        // Any exception from startScan is reported as an access error with its message, and
        // scanning stays false.
        runCatching {
            scanner.startScan(filters, settings, callback)
            scanning = true
        }.onFailure {
            NavHub.source("BLE", NavHub.str(ua.zalneria.nav.R.string.s_no_access, it.message), false)
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        if (scanning) {
            runCatching { bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback) }
        }
        // Cleared even if stopScan threw, so a later start begins from a clean state.
        scanning = false
    }
}
