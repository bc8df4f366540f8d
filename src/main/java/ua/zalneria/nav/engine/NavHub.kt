/*
 * Owns the fusion engine and carries measurements into it, while it publishes engine output and
 * diagnostics as StateFlows. Producers call submit, which puts each measurement into a bounded
 * channel. The consumer coroutine started by init takes them out one by one through consume, which
 * feeds the engine and then updates side state such as the latest heading, the latest GNSS fix,
 * sign and transition queues and the recording. init launches the inbox consumer and the tick loop
 * as children of one job on a scope limited to one thread. Most setters post their work onto that
 * scope rather than touching engine state directly. init must run before any member that reads
 * appCtx, db, prefs, engine or settings, because those are lateinit.
 */
package ua.zalneria.nav.engine

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.zalneria.core.Msg
import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.landmarks.SignMatcher
import ua.zalneria.core.landmarks.TransitionDetector
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.ManualFix
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.model.SignText
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.radio.RadioObservation
import ua.zalneria.core.radio.SharedCells
import ua.zalneria.core.radio.WifiFixSequence
import ua.zalneria.core.replay.GnssWithholdBoundary
import ua.zalneria.core.replay.MeasurementCodec
import ua.zalneria.core.route.MapMatcher
import ua.zalneria.core.route.RoadGraph
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.sensing.GroupLink
import ua.zalneria.nav.ui.Lang
import ua.zalneria.nav.ui.text
import ua.zalneria.nav.ui.sanitizeReportLine
import ua.zalneria.nav.ui.settingsForReport
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Process-wide singleton holding the engine and the measurement stream. */
object NavHub {
    /**
     * Assigned only in init; reading any of these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appCtx: Context
    lateinit var db: AppDb
    lateinit var prefs: Prefs
    /** One thread: the engine, the inbox and the tick loop are only touched from here. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Parent job of the inbox consumer and the tick loop; init cancels the previous one, so a
     * repeated init does not leave two consumers draining the same inbox.
     */
    internal var loops: Job? = null

    lateinit var engine: FusionEngine
    val transitions: TransitionDetector = TransitionDetector()
    val withhold = GnssWithholdBoundary()

    /** Radio fixes inside the integrity region, collected while running. */
    val wifiFixes = WifiFixSequence()
    /** Latest GNSS fix by measurement time. */
    @Volatile var lastGnss: GnssFix? = null

    /** Recognized signs waiting to be handled. */
    val pendingSigns = ConcurrentLinkedDeque<SignText>()
    /** Latest magnetic heading by measurement time. */
    @Volatile internal var phoneHeading: MagHeading? = null

    /**
     * Starts as null; consume passes its current value to the transition detector with each
     * measurement.
     */
    internal val _state = MutableStateFlow<NavState?>(null)
    val state: StateFlow<NavState?> = _state
    internal val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running
    private val _sleeping = MutableStateFlow(false)
    val sleeping: StateFlow<Boolean> = _sleeping
    internal val _guidance = MutableStateFlow<GuidanceState?>(null)
    val guidance: StateFlow<GuidanceState?> = _guidance
    internal val _diag = MutableStateFlow(Diagnostics())
    val diag: StateFlow<Diagnostics> = _diag
    internal val _androidMapPosition = MutableStateFlow<AndroidMapPosition?>(null)
    val androidObservation = MutableStateFlow<AndroidObservation?>(null)

    /**
     * Capacity 1024; submit uses trySend, so a full inbox makes producers lose the measurement
     * instead of suspending.
     */
    private val inbox = Channel<Measurement>(1024)
    @Volatile var inboxDropped = 0; private set

    /** Open recording file; see [setRecording]. */
    @Volatile var recorder: FileWriter? = null
    /** Latest withheld GNSS fix while test mode is on. */
    @Volatile var testTruth: GnssFix? = null
    /** Since when the speed has stayed below 0.5 m/s; null while moving. */
    @Volatile var stillSinceMs: Long? = null
    /** Last use per Wi-Fi RTT access point. */
    val rttUsed = ConcurrentHashMap<String, Long>()

    // The tick loop's own state (NavHubTickLoop.kt).
    internal var matcher: MapMatcher? = null
    internal var matcherGraph: RoadGraph? = null
    internal var signMatcher: SignMatcher? = null
    internal var signMatcherGraph: RoadGraph? = null
    internal var lastAnchorEpoch = 0
    /**
     * Half of Long.MIN_VALUE, so a difference from a real timestamp stays far from overflow while
     * still reading as "long ago".
     */
    internal var lastStationaryT = Long.MIN_VALUE / 2
    internal val pendingTransitions = ConcurrentLinkedQueue<TransitionEvent>()
    internal var speedLogAt = 0L
    @Volatile internal var startSnapshotPending = false
    internal val androidRoadTracker = AndroidRoadTracker()
    internal val guidanceJournal = GuidanceJournal()
    internal val guidanceMemory = GuidanceMemory()

    /** Integrity reasons that mean the recent GNSS was spoofed, so what it taught is revoked. */
    val REVOKE_KEYS = setOf(
        Msg.Key.JUMP, Msg.Key.UNREACHABLE, Msg.Key.DIVERGE_FUSED, Msg.Key.DIVERGE_RADIO, Msg.Key.OUT_OF_REGION,
    )
    /**
     * Half of Long.MIN_VALUE: the first revokeRecentLearning call sees a huge positive gap without
     * overflow, so it always passes the one-minute check.
     */
    private var lastRevokeT = Long.MIN_VALUE / 2

    /**
     * Delegates to prefs, so it is only valid after init.
     */
    val settings: StateFlow<Settings> get() = prefs.settings

    /** Called once from the Application: builds the engine and starts the inbox and the tick loop. */
    fun init(ctx: Context, db: AppDb, prefs: Prefs) {
        appCtx = ctx.applicationContext
        this.db = db
        this.prefs = prefs
        val s = prefs.settings.value
        // Engine messages are rendered through logCtx, so the journal text is in the Lang.UK
        // locale whatever language the UI uses.
        engine = FusionEngine(log = { logEvent(it.text(logCtx())) }, motionPreference = s.effectiveMotion)
        // With no calibrations stored, the engine keeps its own default step length.
        if (s.stepCalibrations > 0) engine.stepLength.restore(s.stepLengthM, s.stepCalibrations)
        loops?.cancel()
        loops = scope.launch {
            launch { for (m in inbox) consume(m) }
            launch { runNavHubTicks(prefs) }
        }
        refreshDbCounts()
    }

    /**
     * Engine fields change on the engine scope, while GroupLink and AirAlerts are called on the
     * caller's thread; the group code is null when groups are off.
     */
    fun applySettings(s: Settings = settings.value) {
        scope.launch {
            engine.motionPreference = s.effectiveMotion
            engine.stepLength.setHeight(s.heightCm / 100.0)
        }
        setRecording(s.recordRaw)
        GroupLink.setCode(s.groupCode.takeIf { s.groupEnabled })
        AirAlerts.setEnabled(s.alerts)
    }

    fun updateDiag(f: (Diagnostics) -> Diagnostics) = _diag.update(f)

    /**
     * Keyed by name, so a later status for the same source replaces the earlier one.
     */
    fun source(name: String, text: String, ok: Boolean?) =
        _diag.update { it.copy(sources = it.sources + (name to SourceStatus(name, text, ok))) }

    fun updateAndroidMapPosition(p: AndroidMapPosition?) { _androidMapPosition.value = p }

    fun updateAndroidObservation(o: AndroidObservation?) { androidObservation.value = o }

    fun submit(m: Measurement) {
        if (!inbox.trySend(m).isSuccess) synchronized(this) { inboxDropped++ }
    }

    fun logEvent(text: String) {
        // Database write runs on the engine scope; runCatching drops any failure, so logging never
        // breaks the caller.
        scope.launch { runCatching { logEventToDb(text) } }
    }

    /** A string in the app's language. */
    fun str(resId: Int, vararg args: Any?): String = Lang.wrap(appCtx).getString(resId, *args)

    /** A string for the journal, always in the baseline language. */
    fun logStr(resId: Int, vararg args: Any?): String = logCtx().getString(resId, *args)

    /**
     * Copies the current configuration and only overrides the locale; a new context is created on
     * every call.
     */
    private fun logCtx(): Context = appCtx.createConfigurationContext(
        Configuration(appCtx.resources.configuration).apply { setLocale(Locale.forLanguageTag(Lang.UK)) })

    /**
     * Uses the device's default time zone; for example, a wall time at 14:05 local becomes
     * "14:05".
     */
    fun formatTime(wallMs: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(wallMs))

    fun onRadioScan(kind: RadioKind, t: Long, obs: List<RadioObservation>) {
        scope.launch {
            // Home handling runs before the scan task in the same coroutine, so the scan is
            // processed after it.
            if (kind == RadioKind.CELL && obs.any { SharedCells.isUaCellKey(it.key) }) onRadioScanHome(t)
            RadioScanTask(obs, t, kind)()
        }
    }

    fun onTimingAdvance(cell: String, rangeM: Double, t: Long) {
        scope.launch { TimingAdvanceTask(t, cell, rangeM)() }
    }

    fun onWifiRtt(key: String, rangeM: Double, sdM: Double, t: Long) {
        scope.launch { WifiRttTask(t, key, rangeM, sdM).run() }
    }

    /** Radio learning is off while GNSS is withheld for a test and for mock fixes. */
    fun learningAllowed(t: Long, gps: GnssFix?): Boolean =
        !withhold.active && !withhold.hidden(t) && gps?.isMock != true

    fun refreshDbCounts() {
        scope.launch { RefreshDbCountsTask().run() }
    }

    /** Runs at most once a minute, as the suspicious state lasts many ticks. */
    fun revokeRecentLearning(now: Long) {
        // At most once per 60,000 ms; with lastRevokeT 100,000, a call at 150,000 returns and a
        // call at 160,000 proceeds.
        if (now - lastRevokeT < 60_000L) return
        lastRevokeT = now
        // Fully qualified so it calls the package-level function rather than this member of the
        // same name.
        scope.launch { ua.zalneria.nav.engine.revokeRecentLearning(now) }
    }

    /**
     * The fix is time-stamped with the current elapsedRealtime and goes through the inbox like any
     * sensor measurement.
     */
    fun manualFix(pos: LatLon, sigmaM: Double) = submit(ManualFix(SystemClock.elapsedRealtime(), pos, sigmaM))

    fun recordLine(line: String) {
        scope.launch { RecordLineTask(line).run() }
    }

    /**
     * Falls back to internal storage when external files are unavailable; the directory is created
     * on each call if missing.
     */
    fun recordingsDir(): File = File(appCtx.getExternalFilesDir(null) ?: appCtx.filesDir, "recordings").apply { mkdirs() }

    /** The three newest recordings. */
    fun recentRecordings(): List<File> =
        recordingsDir().listFiles()?.sortedWith(RecentRecordingComparator())?.take(3) ?: emptyList()

    fun setRecording(on: Boolean) {
        scope.launch { ua.zalneria.nav.engine.setRecording(on) }
    }

    /** Test mode withholds GNSS from [mark] on; it is only recorded and kept as test truth. */
    fun setTestMode(on: Boolean, mark: Long = SystemClock.elapsedRealtime()) {
        scope.launch {
            // The package-level setTestMode runs only when withhold.on or withhold.off returns
            // true.
            if (if (on) withhold.on(mark) else withhold.off(mark)) ua.zalneria.nav.engine.setTestMode(on, mark)
        }
    }

    fun setRunning(on: Boolean) {
        _running.value = on
        // Only switching on raises the snapshot flag; the Wi-Fi fixes are cleared both on start
        // and on stop.
        if (on) startSnapshotPending = true
        scope.launch { ua.zalneria.nav.engine.clearWifiFixes() }
    }

    fun setSleeping(on: Boolean) {
        _sleeping.value = on
        // The time is taken on the caller's thread before launching, so it marks the call rather
        // than when the coroutine gets to run.
        val now = SystemClock.elapsedRealtime()
        scope.launch { ua.zalneria.nav.engine.setSleeping(on, now) }
    }

    fun setAlertMode(on: Boolean) {
        scope.launch { ua.zalneria.nav.engine.setAlertMode(on) }
    }

    /**
     * Returns 0 while moving; with stillSinceMs 10,000 and now 25,000 it returns 15,000.
     */
    fun stillForMs(): Long = stillSinceMs?.let { SystemClock.elapsedRealtime() - it } ?: 0L

    internal fun logStartSnapshot(s: NavState) {
        val d = _diag.value
        // Journal line in Ukrainian with the step length to two decimals, the learned and tower
        // counts from diagnostics, and the report form of the settings.
        logEvent("старт: ${s.navMode}, GNSS ${s.integrity.state}, крок %.2f м (калібрувань ${s.stepCalibrations}), ".format(s.stepLengthM) +
            "вивчено ${d.learnedCounts}, опор ${d.towersKnown}, ${settingsForReport(prefs.settings.value)}")
    }

    /** Stores a calibrated step length, so the next start restores it. */
    internal fun persistStepLength() {
        val sl = engine.stepLength
        // Writes only when at least one calibration exists and the count or length differs from
        // the stored settings, so repeated calls with unchanged values leave prefs alone.
        if (sl.calibrations > 0 && (sl.calibrations != settings.value.stepCalibrations || sl.lengthM != settings.value.stepLengthM))
            prefs.update { it.copy(stepLengthM = sl.lengthM, stepCalibrations = sl.calibrations) }
    }

    suspend fun buildReport(includeRecordings: Boolean): File = withContext(Dispatchers.IO) {
        // Flush the recorder on the engine's context before its files are packed.
        withContext(scope.coroutineContext) { runCatching { recorder?.flush() } }
        val recordings = if (includeRecordings) recentRecordings() else emptyList()
        val out = File(appCtx.cacheDir, "share")
        out.mkdirs()
        // Empties the share directory first, so only the newest report zip is kept there.
        out.listFiles()?.forEach { it.delete() } // drop earlier reports
        // File name stamp in the default time zone, down to seconds; two reports built within the
        // same second get the same name.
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
            // One line per stored event: local wall time, two spaces, then the sanitized text.
            z.write(db.events().all().joinToString("") {
                "${sdf.format(Date(it.wallTime))}  ${sanitizeReportLine(it.text)}\n"
            }.toByteArray())
            z.closeEntry()
            z.putNextEntry(ZipEntry("info.txt"))
            // If the package lookup fails, versionName comes out as null and the line reads "app
            // null".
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
        // Hidden GNSS skips the engine and all side state below; only a GnssFix becomes test
        // truth, while a GnssSignal is just recorded.
        if (m is GnssFix || m is GnssSignal) {
            // Withheld GNSS is kept as test truth and only recorded.
            if (withhold.hidden(m.t)) {
                if (m is GnssFix) testTruth = m
                recorder?.runCatching { write(MeasurementCodec.encode(m)); write("\n") }
                return
            }
        }
        engine.process(m)
        // The dtS > 0 guard avoids dividing by zero; for example, 0.1 rad over 0.5 s gives 0.2
        // rad/s, about 11.46 deg/s.
        if (m is YawDelta && m.dtS > 0) {
            val deg = Math.toDegrees(m.dYawRad / m.dtS)
            _diag.update { it.copy(phoneTurnRate = m.t to deg) }
        }
        // Only fixes taken while running and inside the integrity region are collected.
        if (m is RadioFix && _running.value && engine.integrity.inRegion(m.pos)) {
            wifiFixes.offer(m)
        }
        // Keeps the newest heading by measurement time: an older, late-arriving one is ignored,
        // and one with an equal time replaces the stored one.
        if (m is MagHeading && (phoneHeading?.t ?: Long.MIN_VALUE) <= m.t) phoneHeading = m
        if (m is SignText) {
            pendingSigns.add(m)
        }
        // The detector sees the measurement together with the current state, and every event it
        // returns is queued for the tick loop and logged.
        transitions.feed(m, _state.value).forEach {
            pendingTransitions.add(it)
            logEvent("орієнтир: ${transitions.debug}")
        }
        if (m is Stationary) lastStationaryT = m.t
        // Same rule as the heading: out-of-order older fixes do not replace the stored one.
        if (m is GnssFix && m.t >= (lastGnss?.t ?: Long.MIN_VALUE)) lastGnss = m
        // Each measurement that reaches the engine is recorded after processing as one encoded
        // line; write errors are swallowed.
        recorder?.runCatching { write(MeasurementCodec.encode(m)); write("\n") }
    }
}
