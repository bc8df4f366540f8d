package ua.zalneria.nav.engine

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.SignText
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.replay.MeasurementCodec
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.ui.sanitizeReportLine
import ua.zalneria.nav.ui.settingsForReport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Process-wide singleton holding the engine and the measurement stream. */
object NavHub {
    lateinit var engine: FusionEngine
    val transitions: TransitionDetector = TransitionDetector()
    val withhold = TimeWithholder()

    /** Radio fixes inside the integrity region, collected while running. */
    val wifiFixes = ConcurrentLinkedQueue<RadioFix>()
    /** Latest GNSS fix by measurement time. */
    @Volatile var lastGnss: GnssFix? = null

    /** Recognized signs waiting to be handled. */
    val pendingSigns = ConcurrentLinkedDeque<SignText>()
    /** Latest magnetic heading by measurement time. */
    @Volatile private var phoneHeading: MagHeading? = null

    private val _diag = MutableStateFlow(Diagnostics())

    fun applySettings(s: Settings) {
        // Engine fields are changed on scope rather than on the caller's thread.
        scope.launch {
            engine.motionPreference = s.effectiveMotion
            // Centimetres to metres, for example 175 gives 1.75.
            engine.stepLength.height = s.heightCm / 100.0
        }
    }

    suspend fun buildReport(includeRecordings: Boolean): File? = withContext(Dispatchers.IO) {
        // Flush the recorder on the engine's context before its files are packed.
        withContext(scope.coroutineContext) { runCatching { recorder?.flush() } }
        val recordings = if (includeRecordings) recentRecordings() else emptyList()
        val out = File(appCtx.cacheDir, "share")
        out.mkdirs()
        // Only the newest report stays in the share folder.
        out.listFiles()?.forEach { it.delete() } // drop earlier reports
        // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val zip = File(out, "zalneria_$stamp.zip")
        ZipOutputStream(zip.outputStream().buffered()).use { z ->
            for (rec in recordings) {
                z.putNextEntry(ZipEntry(rec.name))
                rec.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
            z.putNextEntry(ZipEntry("journal.txt"))
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            z.write(db.events().all().joinToString("") {
                "${sdf.format(Date(it.wallTime))}  ${sanitizeReportLine(it.text)}\n"
            }.toByteArray())
            z.closeEntry()
            z.putNextEntry(ZipEntry("info.txt"))
            z.write(listOf(
                "app ${runCatching {
                        appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName
                }.getOrNull()}",
                "device ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
                "settings ${settingsForReport(prefs.settings.value)}",
                "recordings " + recordings.joinToString { "${it.name} ${it.length()}" },
            ).joinToString("\n").toByteArray())
            z.closeEntry()
        }
        zip
    }

    /** Handles one measurement from the inbox. */
    private fun consume(m: Measurement) {
        // Withheld GNSS returns before the engine, transition detector and lastGnss see it; only
        // the recorder keeps it, as test truth.
        if (m is GnssFix || m is GnssSignal) {
            // Withheld GNSS is kept as test truth and only recorded.
            if (withhold.hidden(m.t)) {
                if (m is GnssFix) testTruth = m
                recorder?.runCatching { write(MeasurementCodec.encode(m)); write("\n") }
                return
            }
        }
        engine.process(m)
        // The dtS > 0 guard avoids division by zero; for example, 0.1 rad over 0.5 s gives about
        // 11.5 deg/s.
        if (m is YawDelta && m.dtS > 0) {
            val deg = Math.toDegrees(m.dYawRad / m.dtS)
            _diag.update { it.copy(yawRate = m.t to deg) }
        }
        // Radio fixes are collected only while running and only inside the integrity region.
        if (m is RadioFix && _running.value && engine.integrity.inRegion(m.pos)) {
            wifiFixes.offer(m)
        }
        // Keeps the newest heading by measurement time, so a late, older one is ignored;
        // Long.MIN_VALUE lets the first heading through.
        if (m is MagHeading && (phoneHeading?.t ?: Long.MIN_VALUE) <= m.t) phoneHeading = m
        if (m is SignText) {
            pendingSigns.add(m)
        }
        transitions.feed(m, _state.value).forEach {
            pendingTransitions.add(it)
            logEvent("орієнтир: ${transitions.debug}")
        }
        if (m is Stationary) lastStationaryT = m.t
        // Same newest-wins rule as phoneHeading, so out-of-order fixes never move lastGnss back in
        // time.
        if (m is GnssFix && m.t >= (lastGnss?.t ?: Long.MIN_VALUE)) lastGnss = m
        recorder?.runCatching { write(MeasurementCodec.encode(m)); write("\n") }
    }
}
