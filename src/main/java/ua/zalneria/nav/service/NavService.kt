/*
 * Runs the positioning sources inside a location foreground service and turns them off while the
 * phone lies still. The first successful onStartCommand creates the sources, starts them, and
 * launches coroutines in lifecycleScope for hourly share sync, auto-sleep checks, route wake-up,
 * the mock-output toggle, the notification status and declination updates. Later commands only
 * wake the service, restart the sources, or stop it. The shared flag sleeping links these parts:
 * fallAsleep arms a one-shot motion trigger and stops the sources, wakeUp reverses both, and
 * status updates do not reach the notification while it is set.
 */
package ua.zalneria.nav.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.PowerManager
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.BridgeFeed
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.MockOutput
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.VoiceGuide
import ua.zalneria.nav.engine.WifiShare
import ua.zalneria.nav.sensing.BleSource
import ua.zalneria.nav.sensing.CellSource
import ua.zalneria.nav.sensing.GnssSource
import ua.zalneria.nav.sensing.GroupLink
import ua.zalneria.nav.sensing.InertialSource
import ua.zalneria.nav.sensing.NetworkSource
import ua.zalneria.nav.sensing.RttSource
import ua.zalneria.nav.sensing.WifiSource
import ua.zalneria.nav.ui.Lang
import ua.zalneria.nav.ui.MainActivity
import ua.zalneria.nav.ui.Units
import ua.zalneria.nav.ui.gpsStatusText
import ua.zalneria.nav.ui.labelRes

/**
 * Foreground-служба: збирає джерела і, коли телефон не рухається, засинає — гасить джерела.
 * Прокидається від руху (significant motion), з застосунку, при перезапуску джерел і від
 * запущеного маршруту. Спить лише коли немає ведення і режим автосну увімкнено.
 */
class NavService : LifecycleService() {

    /**
     * Assigned only in the first successful onStartCommand; the code that reads these fields runs
     * only once started or sleeping is true, because reading a lateinit before assignment throws.
     */
    private lateinit var gnss: GnssSource
    private lateinit var net: NetworkSource
    private lateinit var inertial: InertialSource
    private lateinit var cells: CellSource
    private lateinit var wifi: WifiSource
    private lateinit var ble: BleSource
    private lateinit var rtt: RttSource
    private val sensorManager by lazy { getSystemService(SensorManager::class.java) }
    /**
     * Null when the device has no significant-motion sensor, and then fallAsleep always returns
     * early, so the service never sleeps.
     */
    private val motionSensor by lazy {
        sensorManager?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
    }
    /**
     * Becomes true only after the foreground start succeeded; it keeps setup from running twice
     * and keeps onDestroy from touching unassigned sources.
     */
    private var started = false
    /**
     * True from a successfully armed trigger until wakeUp; the trigger callback, the coroutines
     * and the notification collector all read it.
     */
    private var sleeping = false
    /**
     * Latest status text, kept even while sleeping, so wakeUp can restore the notification; null
     * until guidance has a position.
     */
    private var lastStatus: String? = null

    // Одноразовий тригер significant motion: будить службу, коли телефон зрушили.
    private val motionTrigger = object : TriggerEventListener() {
        // A trigger sensor fires once and then disarms itself; the check skips a late event if
        // another path has already woken the service.
        override fun onTrigger(event: TriggerEvent?) {
            if (sleeping) wakeUp("рух")
        }
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /** Висить у шторці, поки служба жива: хто вона і статус. Тап — до додатку, дія — зупинити службу. */
    private fun notification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Sends ACTION_STOP back to this service, and onStartCommand answers it with stopSelf.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, NavService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, getString(R.string.stop), stop).build())
            .build()
    }

    /** В енергоощадному режимі джерела опитуються рідше. */
    private fun startSources() {
        // Read once for GNSS, network, inertial and BLE, so a change takes effect only on
        // restartSources. Cells and Wi-Fi get lambdas, which re-read the setting whenever the
        // source evaluates them. Example: with power save off, cells use 4 000 ms with the screen
        // on and 8 000 ms with it off; with power save on they use 15 000 ms either way.
        val save = powerSave()
        gnss.start(if (save) 2000L else 1000L)
        net.start(if (save) 10000L else 5000L)
        inertial.start(powerSave = save)
        cells.start {
            when {
                powerSave() -> 15_000L
                screenOn() -> 4_000L
                else -> 8_000L
            }
        }
        wifi.start { if (powerSave()) 120_000L else 30_000L }
        rtt.start()
        ble.start(powerSave = save)
        // Starts only if the group link is already active; GroupLink.onReady covers a link that
        // becomes ready later by restarting the sources.
        if (GroupLink.active) GroupLink.start(this, lifecycleScope)
    }

    /**
     * GroupLink is stopped every time, even when it was never started here.
     */
    private fun stopSources() {
        gnss.stop()
        net.stop()
        inertial.stop()
        cells.stop()
        wifi.stop()
        ble.stop()
        rtt.stop()
        GroupLink.stop(this)
    }

    /**
     * The way to apply a new powerSave value to the intervals that were fixed at start.
     */
    private fun restartSources() {
        stopSources()
        startSources()
    }

    private fun powerSave() = NavHub.prefs.settings.value.powerSave
    private fun screenOn() = getSystemService(PowerManager::class.java).isInteractive

    /** Запускає службу на передньому плані. false — ОС не дала стартувати. */
    private fun startForegroundTyped(text: String?): Boolean {
        val note = notification(text ?: getString(R.string.notif_starting))
        // startForeground can throw, for example when the system refuses a foreground start; the
        // exception becomes false, and the logging is wrapped as well, so a failing log cannot
        // escape either.
        return runCatching {
            startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        }.onFailure { e ->
            runCatching { NavHub.logEvent("Службу не запущено: ${e.javaClass.simpleName}") }
        }.isSuccess
    }

    private fun hasLocationPermission() = Companion.hasLocationPermission(this)

    /** Засинаємо: джерела замовкають, слухаємо лише рух. Без датчика руху не засинаємо. */
    private fun fallAsleep() {
        // The trigger is armed before the sources stop, so a missing sensor or a refused request
        // leaves the sources running. The notification is set here directly because the status
        // collector skips updates while sleeping.
        val sensor = motionSensor ?: return
        val armed = sensorManager?.requestTriggerSensor(motionTrigger, sensor) == true
        if (!armed) return
        sleeping = true
        stopSources()
        NavHub.setSleeping(true)
        NavHub.logEvent(NavHub.logStr(R.string.ev_sleep))
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, notification(getString(R.string.notif_sleeping)))
    }

    /** Прокидаємось і знов збираємо джерела. [why] — лише для журналу. */
    private fun wakeUp(why: String) {
        // The motion trigger, ACTION_WAKE, ACTION_RESTART_SOURCES, the auto-sleep loop and the
        // route collector can all call this; the guard makes repeated calls do nothing. The cancel
        // is wrapped because a trigger that already fired has disarmed itself.
        if (!sleeping) return
        sleeping = false
        motionSensor?.let {
            runCatching { sensorManager?.cancelTriggerSensor(motionTrigger, it) }
        }
        NavHub.setSleeping(false)
        startSources()
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, notification(lastStatus ?: getString(R.string.notif_starting)))
        NavHub.logEvent(NavHub.logStr(R.string.ev_wake, why))
    }

    override fun attachBaseContext(base: Context) {
        // The context is wrapped before anything else, so every getString in this service resolves
        // through Lang.wrap.
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService needs this call to dispatch its lifecycle events, which lifecycleScope
        // depends on.
        super.onStartCommand(intent, flags, startId)
        // Handled before the started check, so the stop action also ends a service that never
        // finished starting.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated command never redoes setup; a plain start with no action, or ACTION_WAKE
        // while awake, does nothing.
        if (started) {
            if (intent?.action == ACTION_WAKE && sleeping) {
                wakeUp("застосунок відкрито")
            } else if (intent?.action == ACTION_RESTART_SOURCES) {
                if (sleeping) wakeUp("перезапуск") else restartSources()
            }
            return START_STICKY
        }
        createChannel()
        // Without a location permission, or when the foreground start fails, execution falls
        // through to stopSelf(startId) below.
        if (hasLocationPermission() && startForegroundTyped(getString(R.string.notif_starting))) {
            started = true

            VoiceGuide.start(this)

            gnss = GnssSource(this)
            inertial = InertialSource(this)
            cells = CellSource(this, lifecycleScope)
            wifi = WifiSource(this, lifecycleScope)
            ble = BleSource(this, lifecycleScope)
            rtt = RttSource(this, lifecycleScope)
            // The callback goes to the main dispatcher; while sleeping it does nothing, and the
            // next wakeUp starts the link through startSources.
            GroupLink.onReady = {
                lifecycleScope.launch(Dispatchers.Main) {
                    if (!sleeping) restartSources()
                }
            }
            net = NetworkSource(this)
            startSources()

            NavHub.setRunning(true)
            BridgeFeed.start()

            // Щогодини синхронізуємо поширення даних Wi-Fi і веж.
            lifecycleScope.launch {
                // The first sync runs at once, then every 3 600 000 ms (one hour), until
                // lifecycleScope is cancelled on destroy.
                while (true) {
                    WifiShare.syncIfDue()
                    CellShare.syncIfDue()
                    delay(3_600_000L)
                }
            }

            // Автосон: засинаємо після SLEEP_AFTER_MS спокою, прокидаємось, коли сон більше не дозволено.
            lifecycleScope.launch {
                // Checks every 10 s. Example: autoSleep on, not navigating, stillForMs 300 000
                // (the 5-minute SLEEP_AFTER_MS) leads to fallAsleep. If navigation starts or
                // autoSleep is switched off, allowed becomes false and the service wakes within
                // about 10 s.
                delay(10_000L)
                while (true) {
                    val navigating = Navigation.ui.value.navigating
                    val allowed = NavHub.prefs.settings.value.autoSleep && !navigating
                    when {
                        !sleeping && allowed && NavHub.stillForMs() >= SLEEP_AFTER_MS -> fallAsleep()
                        sleeping && !allowed -> wakeUp("ведення або налаштування")
                    }
                    delay(10_000L)
                }
            }

            // Ведення або обране призначення будить службу.
            lifecycleScope.launch {
                // distinctUntilChanged lets only a change of the combined value through, so the
                // service wakes when navigation starts or a destination is chosen while it sleeps.
                Navigation.ui
                    .map { it.navigating || it.destination != null }
                    .distinctUntilChanged()
                    .collect { if (it && sleeping) wakeUp("маршрут") }
            }

            NavHub.logEvent(NavHub.logStr(R.string.ev_started))

            // Передача позиції іншим застосункам — лише коли це увімкнено в налаштуваннях.
            lifecycleScope.launch {
                // The first collected value also applies, so the current setting is enforced at
                // startup.
                NavHub.prefs.settings.map { it.shareToApps }.distinctUntilChanged().collect {
                    if (it) MockOutput.start(this@NavService, lifecycleScope) else MockOutput.stop()
                }
            }

            // Статус у шторці: джерело позиції і її похибка.
            lifecycleScope.launch {
                // Order of choice: the Android fix radius, then the Wi-Fi position, then the bare
                // mode label for NORMAL, otherwise an estimate. Example: with sigmaM 4 the Wi-Fi
                // and estimate branches show 4 × 2.45 = 9.8, formatted as "10" plus the unit.
                NavHub.guidance
                    .map { g ->
                        val p = g?.position
                        if (g == null || p == null) null else {
                            val android = g.android
                            val gnssState = p.integrity.state
                            when {
                                android != null -> gpsStatusText(
                                    this@NavService,
                                    gnssState,
                                    R.string.src_android,
                                    "${String.format("%.0f", android.radiusM)} ${Units.m}",
                                )
                                g.wifi != null -> gpsStatusText(
                                    this@NavService,
                                    gnssState,
                                    R.string.src_wifi,
                                    "${String.format("%.0f", p.sigmaM * 2.45)} ${Units.m}",
                                )
                                p.navMode == NavMode.NORMAL ->
                                    getString(p.navMode.labelRes())
                                else -> {
                                    // No error text when there is no position or sigmaM is
                                    // infinite or NaN; gpsStatusText then receives null.
                                    val err = if (p.pos != null && p.sigmaM.isFinite())
                                        "${String.format("%.0f", p.sigmaM * 2.45)} ${Units.m}"
                                    else null
                                    gpsStatusText(
                                        this@NavService, gnssState, R.string.src_estimate, err,
                                    )
                                }
                            }
                        }
                    }
                    .distinctUntilChanged()
                    .collect { text ->
                        lastStatus = text
                        // A null status never replaces the notification text, and while sleeping
                        // the text is only stored in lastStatus.
                        if (text != null && !sleeping) {
                            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(text))
                        }
                    }
            }

            // Магнітне схилення: після першої позиції і далі раз на 10 хвилин.
            lifecycleScope.launch {
                // Suspends until the first state with a position; later rounds with a null
                // position are skipped, and the loop repeats every 600 000 ms.
                NavHub.state.first { it?.pos != null }
                while (true) {
                    NavHub.state.value?.pos?.let { inertial.updateDeclination(it) }
                    delay(10 * 60_000L)
                }
            }
            return START_STICKY
        }
        // stopSelf(startId) stops the service only if no newer start command has arrived, and
        // START_NOT_STICKY keeps the system from recreating it.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (started) {
            // The motion trigger is cancelled and the sleeping state is cleared before teardown;
            // the coroutines end when super.onDestroy destroys the lifecycle.
            if (sleeping) {
                motionSensor?.let {
                    runCatching { sensorManager?.cancelTriggerSensor(motionTrigger, it) }
                }
                NavHub.setSleeping(false)
            }
            BridgeFeed.stop()
            MockOutput.stop()
            MockOutput.cleanup(this)
            stopSources()
            inertial.quit()
            gnss.quit()
            net.quit()
            VoiceGuide.stop()
            NavHub.setRunning(false)
            NavHub.logEvent(NavHub.logStr(R.string.ev_stopped))
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Used by startForeground and every notify call, so each update replaces the same
         * notification.
         */
        private const val NOTIF_ID = 1

        /** Скільки часу без руху, перш ніж заснути. */
        private const val SLEEP_AFTER_MS = 5 * 60_000L

        private const val CHANNEL = "nav"

        const val ACTION_WAKE = "wake"
        const val ACTION_STOP = "stop"
        const val ACTION_RESTART_SOURCES = "restart"

        /** Запустити службу на передньому плані. */
        fun start(ctx: Context) = ctx.startForegroundService(Intent(ctx, NavService::class.java))

        /** Розбудити службу, якщо вона спить. */
        fun wake(ctx: Context) {
            // Nothing is sent when the service is not sleeping. startService can throw when the
            // app is not allowed to start services, and runCatching swallows that.
            if (!NavHub.sleeping.value) return
            runCatching {
                ctx.startService(Intent(ctx, NavService::class.java).setAction(ACTION_WAKE))
            }
        }

        /** Перезапустити джерела (або розбудити службу, якщо вона спить). */
        fun restartSources(ctx: Context) =
            ctx.startService(Intent(ctx, NavService::class.java).setAction(ACTION_RESTART_SOURCES))

        /** Зупинити службу. */
        fun stop(ctx: Context) = ctx.startService(Intent(ctx, NavService::class.java).setAction(ACTION_STOP))

        /** Чи надано хоч один дозвіл на геолокацію. */
        fun hasLocationPermission(ctx: Context) = listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any {
            // Either the fine or the coarse permission is enough.
            ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
