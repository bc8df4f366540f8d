/*
 * Keeps the app's settings as one immutable Settings snapshot mirrored in private
 * SharedPreferences. The snapshot is read from disk once at construction and held in a
 * MutableStateFlow, which collectors see through the read-only settings view. Every change goes
 * through update: it builds a new snapshot from the current one, writes every key back, then
 * publishes the snapshot to the flow. Writes to the same preference file from outside this class
 * are not picked up after construction.
 */
package ua.zalneria.nav.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ua.zalneria.core.motion.MotionPreference

/**
 * Флаги/настройки хранятся обычными SharedPreferences.
 *
 * Снимок в [state] (StateFlow), единственный способ изменить — [update] с
 * иммутабельной трансформацией. Потребители читают [settings] реактивно.
 */
class Prefs(ctx: Context) {
    /**
     * Declared before state because property initializers run top to bottom, and load, called from
     * state's initializer, reads sp.
     */
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Each field falls back to a default when its key is absent, so a fresh install gives heightCm
     * 172 and vehicle "car". Doubles are stored as Floats and so round-trip at float precision:
     * 0.7 comes back as 0.699999988079071.
     */
    private fun load() = Settings(
        // Битое сохранённое значение enum → AUTO.
        motion = runCatching { MotionPreference.valueOf(sp.getString("motion", "AUTO")!!) }
            .getOrDefault(MotionPreference.AUTO),
        heightCm = sp.getInt("height", 172),
        learnRadio = sp.getBoolean("learn", true),
        powerSave = sp.getBoolean("power", false),
        recordRaw = sp.getBoolean("record", false),
        recordMagRaw = sp.getBoolean("recordMag", false),
        followMe = sp.getBoolean("follow", true),
        stepLengthM = sp.getFloat("stepLen", 0f).toDouble(),
        stepCalibrations = sp.getInt("stepCal", 0),
        lang = sp.getString("lang", "system") ?: "system",
        alerts = sp.getBoolean("alerts", false),
        groupEnabled = sp.getBoolean("group", false),
        groupCode = sp.getString("groupCode", "") ?: "",
        mapTheme = sp.getString("mapTheme", "auto") ?: "auto",
        keepScreenOn = sp.getBoolean("keepScreenOn", true),
        shareToApps = sp.getBoolean("shareToApps", false),
        walkEnabled = sp.getBoolean("walkEnabled", false),
        autoSleep = sp.getBoolean("autoSleep", true),
        shareWifi = sp.getBoolean("shareWifiOn", true),
        shareCells = sp.getBoolean("shareCellsOn", true),
        view3d = sp.getBoolean("view3d", true),
        bumpAlerts = sp.getBoolean("bumpAlerts", true),
        voiceOn = sp.getBoolean("voiceOn", true),
        cameraAlerts = sp.getBoolean("cameraAlerts", true),
        overspeedAlerts = sp.getBoolean("overspeedAlerts", true),
        updateCheck = sp.getBoolean("updateCheck", true),
        countryOverMobile = sp.getBoolean("countryOverMobile", false),
        // Миграция: старый bool `truck` → строковый профиль.
        vehicle = sp.getString("vehicle", null)
            ?: if (sp.getBoolean("truck", false)) "truck" else "car",
        truckHeightM = sp.getFloat("truckH", 4.0f).toDouble(),
        truckWeightT = sp.getFloat("truckW", 40.0f).toDouble(),
        truckAxleT = sp.getFloat("truckA", 11.5f).toDouble(),
        truckWidthM = sp.getFloat("truckWd", 2.55f).toDouble(),
        truckLengthM = sp.getFloat("truckL", 16.5f).toDouble(),
    )

    /**
     * Filled once from disk; after that it changes only through update.
     */
    private val state = MutableStateFlow(load())
    /**
     * Same flow exposed read-only, so callers cannot assign a value directly.
     */
    val settings: StateFlow<Settings> = state

    /** Применить трансформацию к снимку: пишет на диск и обновляет поток. */
    fun update(transform: (Settings) -> Settings) {
        // The transform gets the current snapshot, and whatever it returns replaces that snapshot
        // whole.
        val next = transform(state.value)
        // Writes the full snapshot on every call, not just the changed fields. apply() updates the
        // in-memory preferences at once and writes to disk in the background, so the caller is not
        // blocked. Because "vehicle" is always written here, load uses the legacy "truck" flag
        // only until the first update, and the old key stays in the file.
        sp.edit()
            .putString("motion", next.motion.name)
            .putInt("height", next.heightCm)
            .putBoolean("learn", next.learnRadio)
            .putBoolean("power", next.powerSave)
            .putBoolean("record", next.recordRaw)
            .putBoolean("recordMag", next.recordMagRaw)
            .putBoolean("follow", next.followMe)
            .putFloat("stepLen", next.stepLengthM.toFloat())
            .putInt("stepCal", next.stepCalibrations)
            .putString("lang", next.lang)
            .putBoolean("alerts", next.alerts)
            .putBoolean("group", next.groupEnabled)
            .putString("groupCode", next.groupCode)
            .putString("mapTheme", next.mapTheme)
            .putBoolean("keepScreenOn", next.keepScreenOn)
            .putBoolean("shareToApps", next.shareToApps)
            .putBoolean("walkEnabled", next.walkEnabled)
            .putBoolean("autoSleep", next.autoSleep)
            .putBoolean("shareWifiOn", next.shareWifi)
            .putBoolean("shareCellsOn", next.shareCells)
            .putBoolean("view3d", next.view3d)
            .putBoolean("bumpAlerts", next.bumpAlerts)
            .putBoolean("voiceOn", next.voiceOn)
            .putBoolean("cameraAlerts", next.cameraAlerts)
            .putBoolean("overspeedAlerts", next.overspeedAlerts)
            .putBoolean("updateCheck", next.updateCheck)
            .putBoolean("countryOverMobile", next.countryOverMobile)
            .putString("vehicle", next.vehicle)
            .putFloat("truckH", next.truckHeightM.toFloat())
            .putFloat("truckW", next.truckWeightT.toFloat())
            .putFloat("truckA", next.truckAxleT.toFloat())
            .putFloat("truckWd", next.truckWidthM.toFloat())
            .putFloat("truckL", next.truckLengthM.toFloat())
            .apply()
        // Published after the edit is queued. StateFlow skips values equal to the current one, so
        // a transform that returns an equal snapshot emits nothing.
        state.value = next
    }
}
