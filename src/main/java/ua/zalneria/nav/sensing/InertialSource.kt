/*
 * Reads the phone's motion, orientation, magnetic, pressure and light sensors on a dedicated
 * "sensors" handler thread and turns the raw samples into events submitted to NavHub: steps, yaw
 * increments, magnetic heading with a quality weight, stationary periods, handling, vibration,
 * light, curve speed and bumps. onSensorChanged dispatches by sensor type; gravity and the latest
 * linear-acceleration vector are written by their own events and then read by the gyroscope path,
 * where curveSpeed and bump run once per gyro sample. All mutable state apart from the volatile
 * fields is touched only from listener callbacks on that thread, so no locking is used. The call
 * order is start, then any number of stop/start pairs, and finally quit.
 */
package ua.zalneria.nav.sensing

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread

import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.CurveSpeed
import ua.zalneria.core.model.HandlingEvent
import ua.zalneria.core.model.LightLevel
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.StepEvent
import ua.zalneria.core.model.VibrationLevel
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.motion.PeakStepDetector
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation

/**
 * Датчики телефона: курс за вектором обертання, кроки (апаратний детектор або
 * піковий), рух/спокій, вібрація, освітленість, тиск і оцінка швидкості в повороті.
 * Події опрацьовуються на окремому потоці "sensors" і йдуть у [NavHub].
 */
class InertialSource(private val ctx: Context) : SensorEventListener {

    private val sensorManager = ctx.getSystemService(SensorManager::class.java)
    private val thread = HandlerThread("sensors").apply { start() }
    /**
     * The thread is started at construction and is never recreated, so quit is final for this
     * instance; every registration passes this handler, so all callbacks arrive on the same
     * thread.
     */
    private val handler = Handler(thread.looper)

    // Гравітація (де «вгору» у телефона): спершу фільтром нижніх частот від
    // сирого прискорення, а коли є — системний датчик гравітації.
    private val gravity = FloatArray(3).also { it[2] = 9.81f }
    /**
     * Once the system gravity sensor has delivered a value, this stays true and the accelerometer
     * low-pass filter stops updating gravity for good.
     */
    private var gravitySeen = false
    /**
     * Reused 3x3 row-major rotation matrix; rows are East, North and Up, so column 1 is the device
     * Y axis and column 2 is the device Z axis in world coordinates.
     */
    private val rot = FloatArray(9)

    /**
     * Product of three weights, each in 0..1; it stays 1.0 until the first magnetometer sample
     * arrives.
     */
    private var magQuality = 1.0

    private var magAccuracyStatus = SensorManager.SENSOR_STATUS_ACCURACY_HIGH

    // Останні норми магнітного поля для оцінки якості.
    private val magNorms = ArrayDeque<Double>()

    private val peak = PeakStepDetector()
    /**
     * Sliding window of the last 100 linear-acceleration magnitudes, which checkStationary reads.
     */
    private val linearAccNorms = ArrayDeque<Double>()

    // Останній вектор лінійного прискорення.
    private val linVec = FloatArray(3)
    /**
     * curveA and curveW are parallel windows that are always trimmed together, so index i in both
     * refers to the same gyro sample.
     */
    private val curveA = ArrayDeque<Double>()
    private val curveW = ArrayDeque<Double>()
    /**
     * The last 40 absolute vertical accelerations, used for the roughness estimate and bump
     * detection.
     */
    private val upHist = ArrayDeque<Double>()
    private val gyroNorms = ArrayDeque<Double>()
    /**
     * Throttles stationary events to at most one per second.
     */
    private var lastStationaryT = 0L
    private var hwStepDetector = false
    private var lastStepT = 0L
    /**
     * Running sum of squared vertical components for the current vibration window; vibStartT is 0
     * while no window is open.
     */
    private var vibSum = 0.0; private var vibN = 0; private var vibStartT = 0L
    @Volatile private var lastLux: Double? = null

    // Накопичений поворот навколо вертикалі; обнуляється після кожної передачі.
    private var yawAcc = 0.0
    private var yawAccDt = 0.0
    private var lastGyroT = 0L
    private var lastCurveT = 0L

    /**
     * Null until the first rotation-vector sample, so the first orientation seen never counts as
     * handling.
     */
    private var lastForwardAxisUpright: Boolean? = null
    private var lastBumpT = 0L

    // Час останніх передач, для обмеження частоти подій.
    private var lastMagEmitT = 0L
    private var lastYawEmitT = 0L
    private var lastHandlingT = 0L

    // Магнітне схилення для поточної позиції.
    @Volatile private var declinationRad = 0.0

    // Підрахунок частоти подій датчиків
    @Volatile private var countStart = 0L
    /**
     * Event counts keyed by sensor type since countStart, cleared on each publishRates.
     */
    private val counts = HashMap<Int, Int>()

    /**
     * Reports the sensor to NavHub either as missing (and returns false) or by its hardware name,
     * after registering it for delivery on the sensors thread.
     */
    private fun startReg(type: Int, rate: Int, nameRes: Int): Boolean {
        val name = NavHub.str(nameRes)
        val s = sensorManager.getDefaultSensor(type)
        if (s == null) {
            NavHub.source(name, NavHub.str(R.string.s_no_sensor), false); return false
        }
        sensorManager.registerListener(this, s, rate, handler)
        NavHub.source(name, s.name, true)
        return true
    }

    fun start(powerSave: Boolean) {
        // Resets the rate-counting window so that rates reflect only this session.
        countStart = System.nanoTime()
        // In power save the slower UI rate is used, otherwise the faster GAME rate.
        val rate = if (powerSave) SensorManager.SENSOR_DELAY_UI
        else SensorManager.SENSOR_DELAY_GAME
        startReg(Sensor.TYPE_GYROSCOPE, rate, R.string.name_gyro)
        startReg(Sensor.TYPE_GRAVITY, rate, R.string.name_gravity)
        startReg(Sensor.TYPE_ACCELEROMETER, rate, R.string.name_accel)
        startReg(Sensor.TYPE_LINEAR_ACCELERATION, rate, R.string.name_linacc)
        // The magnetometer, rotation vector, barometer and light sensor ignore powerSave and
        // always use their fixed slower rates.
        startReg(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_UI, R.string.name_mag)
        startReg(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_UI, R.string.name_rotvec)
        startReg(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL, R.string.name_baro)
        startReg(Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_NORMAL, R.string.name_light)
        val settings: Settings = NavHub.settings.value
        if (settings.recordRaw && settings.recordMagRaw) {
            // Сирий (некалібрований) магнітометр пишеться в запис рядками «W|».
            val raw = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
            if (raw != null) {
                sensorManager.registerListener(this, raw, SensorManager.SENSOR_DELAY_FASTEST, handler)
                // Reports the maximum rate implied by minDelay in microseconds, e.g. 5000 µs gives
                // 200 Hz; a minDelay of 0 prints 0 to avoid dividing by zero.
                NavHub.logEvent("магнітометр сирий: ${raw.name}, minDelay ${raw.minDelay} мкс " +
                        "(до ${if (raw.minDelay > 0) 1_000_000 / raw.minDelay else 0} Гц)")
            }
        }
        // Без апаратного детектора кроків працює піковий детектор на акселерометрі.
        hwStepDetector = startReg(Sensor.TYPE_STEP_DETECTOR, SensorManager.SENSOR_DELAY_FASTEST, R.string.name_steps)
        // The third argument null marks step detection as neither available nor missing but
        // substituted by the accelerometer peak detector.
        if (!hwStepDetector) NavHub.source(NavHub.str(R.string.name_steps),
            NavHub.str(R.string.s_steps_fallback), null)
    }

    /**
     * Unregisters first, then lets the thread finish messages that are already queued before its
     * looper exits.
     */
    fun quit() { stop(); thread.quitSafely() }

    fun stop() { sensorManager.unregisterListener(this) }

    /** Магнітне схилення для [pos], що додається до магнітного курсу. */
    fun updateDeclination(pos: LatLon) {
        // GeomagneticField takes latitude, longitude, altitude in metres and time in milliseconds;
        // 150 is passed as a fixed altitude, and the result in degrees is stored in radians for
        // onRotationVector.
        declinationRad = Math.toRadians(
            GeomagneticField(pos.lat.toFloat(), pos.lon.toFloat(), 150f,
                System.currentTimeMillis()).declination.toDouble())
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Only the magnetometer status is kept; 0 and 1 later lower the heading quality to 0.2 and
        // 0.6.
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) magAccuracyStatus = accuracy
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Event timestamps are in nanoseconds; every throttle and window below works in these
        // milliseconds.
        val tMs = e.timestamp / 1_000_000L
        counts[e.sensor.type] = (counts[e.sensor.type] ?: 0) + 1
        when (e.sensor.type) {
            Sensor.TYPE_STEP_DETECTOR -> {
                lastStepT = tMs; NavHub.submit(StepEvent(tMs))
            }
            Sensor.TYPE_GRAVITY -> {
                gravity[0] = e.values[0]; gravity[1] = e.values[1]; gravity[2] = e.values[2]
                gravitySeen = true
                // Publishes a fresh copy of the device-frame gravity vector through the volatile
                // companion field, so other threads can read it without touching the internal
                // array.
                upDev = doubleArrayOf(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Exponential low-pass with k = 0.1: starting from (0, 0, 9.81), each raw sample
                // moves gravity 10% of the way toward it.
                if (!gravitySeen) {   // гравітація фільтром нижніх частот
                    val k = 0.1f
                    for (i in 0..2) gravity[i] = gravity[i] * (1 - k) + e.values[i] * k
                }
                // With a hardware step detector present, accelerometer samples do not go to the
                // peak detector, so steps are never reported twice.
                if (!hwStepDetector) {
                    if (peak.onAccel(tMs, e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())) {
                        lastStepT = tMs; NavHub.submit(StepEvent(tMs))
                    }
                }
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                linVec[0] = e.values[0]; linVec[1] = e.values[1]; linVec[2] = e.values[2]
                linearAccNorms.addLast(sqrt((e.values[0] * e.values[0] +
                    e.values[1] * e.values[1] + e.values[2] * e.values[2]).toDouble()))
                while (linearAccNorms.size > 100) linearAccNorms.removeFirst()
                checkStationary(tMs)
                // Вібрація: середньоквадратична вертикальна складова за ~1 с.
                val gn = sqrt((gravity[0] * gravity[0] + gravity[1] * gravity[1] +
                    gravity[2] * gravity[2]).toDouble()).let { if (it < 1.0) 1.0 else it }
                // cosg is the linear acceleration projected onto the unit gravity direction (its
                // vertical part); gn is clamped to at least 1 so that a near-zero gravity cannot
                // inflate it.
                val cosg = ((e.values[0] * gravity[0] + e.values[1] * gravity[1] +
                    e.values[2] * gravity[2]) / gn)
                vibSum += cosg * cosg; vibN++
                if (vibStartT == 0L) vibStartT = tMs
                // Once at least 1000 ms have passed, the window closes: the RMS is sent only if 10
                // or more samples were collected, and light is reported on the same cadence, so
                // lux only goes out while linear-acceleration events flow.
                if (tMs - vibStartT >= 1000L) {
                    if (vibN >= 10) NavHub.submit(VibrationLevel(tMs, sqrt(vibSum / vibN)))
                    lastLux?.let { NavHub.submit(LightLevel(tMs, it)) }
                    vibSum = 0.0; vibN = 0; vibStartT = tMs
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val mx = e.values[0]; val my = e.values[1]; val mz = e.values[2]
                val norm = sqrt((mx * mx + my * my + mz * mz).toDouble())
                magNorms.addLast(norm)
                while (magNorms.size > 16) magNorms.removeFirst()
                val mean = magNorms.average()
                val vrn = magNorms.sumOf { (it - mean) * (it - mean) } / magNorms.size
                val sdev = sqrt(vrn)
                // Якість: близькість норми до 49.5 мкТл, стабільність норми
                // і статус точності магнітометра.
                val wNorm = (1.0 - abs(mean - 49.5) / 20.0).coerceIn(0.0, 1.0)
                val wStab = (1.0 - (sdev - 1.0) / 4.0).coerceIn(0.0, 1.0)
                val wStat = when (magAccuracyStatus) { 0 -> 0.2; 1 -> 0.6; else -> 1.0 }
                magQuality = wNorm * wStab * wStat
                // The average of the 16-sample window is shared, not the single current reading.
                Navigation.setMagNow(mean)
                NavHub.updateDiag { it.copy(magQuality = magQuality, magFieldUt = mean) }
            }
            Sensor.TYPE_ROTATION_VECTOR -> onRotationVector(tMs, e.values)
            Sensor.TYPE_GYROSCOPE -> onGyro(tMs, e.values)
            Sensor.TYPE_PRESSURE -> {
                NavHub.updateDiag { it.copy(pressureHpa = e.values[0].toDouble()) }
                Navigation.onPressure(tMs, e.values[0])
            }
            Sensor.TYPE_LIGHT -> { lastLux = e.values[0].toDouble() }
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                // Writes whole milliseconds, then the microseconds within that millisecond; e.g. 1
                // 234 567 890 ns becomes 1234 and 567.
                NavHub.recordLine("W|${e.timestamp / 1_000_000}|${e.timestamp / 1000 % 1000}" +
                    "|%.3f|%.3f|%.3f".format(Locale.US, e.values[0], e.values[1], e.values[2]))
            }
        }
        // Частоти датчиків публікуються раз на ~10 с.
        if (System.nanoTime() - countStart > 10_000_000_000L) publishRates()
    }

    /**
     * Events per second, e.g. 300 gyro events over 10.2 s gives about 29.4 Hz.
     */
    private fun rate(dt: Double, type: Int) = (counts[type] ?: 0) / dt

    private fun publishRates() {
        val dt = (System.nanoTime() - countStart) / 1e9
        for ((type, nameRes) in listOf(
            Sensor.TYPE_GYROSCOPE to R.string.name_gyro,
            Sensor.TYPE_ACCELEROMETER to R.string.name_accel,
            Sensor.TYPE_MAGNETIC_FIELD to R.string.name_mag,
            Sensor.TYPE_PRESSURE to R.string.name_baro,
            Sensor.TYPE_ROTATION_VECTOR to R.string.name_rotvec,
            Sensor.TYPE_GRAVITY to R.string.name_gravity)) {
            val name = NavHub.str(nameRes)
            // Sensors the device lacks are skipped, so their missing-sensor status from startReg
            // is not overwritten.
            sensorManager.getDefaultSensor(type) ?: continue
            val r = rate(dt, type)
            val qnote = if (type == Sensor.TYPE_MAGNETIC_FIELD) NavHub.str(R.string.s_mag_quality, magQuality * 100) else ""
            NavHub.source(name, if (r > 0) NavHub.str(R.string.s_rate, r) + qnote else NavHub.str(R.string.s_no_data), r > 0)
        }
        // Clearing here also drops the counts of step and raw-magnetometer events, which are
        // counted but never published.
        counts.clear()
        countStart = System.nanoTime()
    }

    /** Швидкість у повороті: v = a/ω за горизонтальним прискоренням і кутовою
     * швидкістю навколо вертикалі, лише коли поворот стійкий і в один бік. */
    private fun curveSpeed(tMs: Long, wzz: Double, gn: Double) {
        // Subtracting the squared vertical component, (a·g/|g|)², leaves the squared horizontal
        // acceleration; max with 0 absorbs rounding below zero.
        val dotAg = linVec[0].toDouble() * gravity[0] + linVec[1].toDouble() * gravity[1] +
            linVec[2].toDouble() * gravity[2]
        val horizSq = linVec[0].toDouble() * linVec[0] + linVec[1].toDouble() * linVec[1] +
            linVec[2].toDouble() * linVec[2] - (dotAg / gn) * (dotAg / gn)
        curveA.addLast(sqrt(max(horizSq, 0.0)))
        curveW.addLast(wzz)
        while (curveA.size > 75) { curveA.removeFirst(); curveW.removeFirst() }
        // Needs at least 60 of the 75 windowed samples and runs at most every 2 s.
        if (curveA.size < 60 || tMs - lastCurveT < 2000) return
        val wMeans = curveW.map { abs(it) }
        val wMean = wMeans.average()
        // A single zero or opposite-signed sample breaks oneTurn, so the turn rate must keep one
        // strict sign across the whole window.
        val oneTurn = curveW.all { it > 0 } || curveW.all { it < 0 }
        val wSd = sqrt(wMeans.sumOf { (it - wMean) * (it - wMean) } / wMeans.size)
        // Rejects slow turns (mean |ω| below 0.12 rad/s) and unsteady ones whose standard
        // deviation exceeds 35% of the mean.
        if (!oneTurn || wMean < 0.12 || wSd / wMean > 0.35) return
        // Uses the median horizontal acceleration, so single spikes do not skew it.
        val aLong = curveA.sorted()[curveA.size / 2]
        // Example: a median of 2.4 m/s² and ω = 0.2 rad/s give v = 12 m/s, accepted in 2..40, with
        // 1 + 0.3·12 = 4.6 as the third value.
        val vCurve = aLong / wMean
        if (vCurve !in 2.0..40.0) return
        lastCurveT = tMs
        NavHub.submit(CurveSpeed(tMs, vCurve, 1.0 + 0.3 * vCurve))
    }

    private fun checkStationary(tMs: Long) {
        // No decision is made until both windows are full: 100 linear-acceleration and 64 gyro
        // magnitudes.
        if (linearAccNorms.size < 100 || gyroNorms.size < 64) return
        if (tMs - lastStationaryT < 1000) return
        val mean = linearAccNorms.average()
        val sd = sqrt(linearAccNorms.sumOf { (it - mean) * (it - mean) } / linearAccNorms.size)
        val gyroMean = gyroNorms.average()
        // М'якші пороги лише коли кроків не було понад 2.5 с.
        val noRecentSteps = tMs - lastStepT > 2500
        val tight = mean < 0.12 && sd < 0.05 && gyroMean < 0.03
        val relaxed = noRecentSteps && mean < 0.6 && sd < 0.35 && gyroMean < 0.25
        // The event's flag reports whether the tight thresholds passed; the relaxed ones alone
        // give false.
        if (tight || relaxed) {
            lastStationaryT = tMs
            NavHub.submit(Stationary(tMs, tight))
        }
    }

    private fun onGyro(tMs: Long, v: FloatArray) {
        // The first sample only sets the time base.
        if (lastGyroT == 0L) { lastGyroT = tMs; return }
        val dt = (tMs - lastGyroT) / 1000.0
        lastGyroT = tMs
        // Gaps above 0.5 s and non-increasing timestamps are dropped without integrating, but
        // lastGyroT is still advanced so the next sample integrates normally.
        if (dt <= 0 || dt > 0.5) return
        val gn = sqrt((gravity[0] * gravity[0] + gravity[1] * gravity[1] +
            gravity[2] * gravity[2]).toDouble())
        if (gn < 1.0) return
        // Кутова швидкість навколо вертикалі: wzz = (w·g)/|g|.
        val wzz = (v[0] * gravity[0] + v[1] * gravity[1] + v[2] * gravity[2]) / gn
        // Gravity points up in the device frame and a positive gyro rate turns counter-clockwise,
        // so the negation makes yaw grow clockwise, the same way as the heading.
        yawAcc += -wzz * dt
        yawAccDt += dt
        val wMag = sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble())
        gyroNorms.addLast(wMag)
        while (gyroNorms.size > 64) gyroNorms.removeFirst()
        // Швидке обертання не навколо вертикалі — телефон у руках.
        val wPerp = sqrt(max(wMag * wMag - wzz * wzz, 0.0))
        if (wPerp > 1.5 && tMs - lastHandlingT > 1000) {
            lastHandlingT = tMs
            NavHub.submit(HandlingEvent(tMs))
        }
        // Both use the latest linVec, which the linear-acceleration events update; one vector may
        // serve several gyro samples.
        curveSpeed(tMs, wzz, gn)
        bump(tMs, gn)
        // Sends the integrated angle and its elapsed time at least 100 ms apart and resets both,
        // so the receiver gets increments with nothing lost between emissions.
        if (tMs - lastYawEmitT >= 100) {
            NavHub.submit(YawDelta(tMs, yawAcc, yawAccDt))
            yawAcc = 0.0; yawAccDt = 0.0; lastYawEmitT = tMs
        }
    }

    /** Курс за вектором обертання: вісь «вперед» береться залежно від того,
     * стоїть телефон вертикально чи лежить; зміна положення — подія в руках. */
    private fun onRotationVector(tMs: Long, rv: FloatArray) {
        // Throttles heading output to at most one per 500 ms; skipped samples are not processed at
        // all.
        if (tMs - lastMagEmitT < 500) return
        lastMagEmitT = tMs
        SensorManager.getRotationMatrixFromVector(rot, rv)
        // rot[7] is the Up component of the device Y axis; above 0.75 the phone is treated as
        // standing.
        val upright = abs(rot[7]) > 0.75
        // Standing: forward is −Z (out of the back), taken as its East and North parts; lying:
        // forward is +Y.
        val (cx, cy) = if (upright) (-rot[2].toDouble() to -rot[5].toDouble())
        else (rot[1].toDouble() to rot[4].toDouble())
        lastForwardAxisUpright.let {
            if (it != null && it != upright) NavHub.submit(HandlingEvent(tMs))
        }
        lastForwardAxisUpright = upright
        if (sqrt(cy * cy + cx * cx) < 0.3) return // вісь «вперед» майже вертикальна
        // atan2(East, North) gives an azimuth measured clockwise from north; adding the
        // declination turns it into a true heading, then it is wrapped.
        val heading = Geo.wrap2Pi(atan2(cx, cy) + declinationRad)
        NavHub.submit(MagHeading(tMs, heading, magQuality))
    }

    /** Поштовхи: різкий пік вертикального прискорення після спокійного фону;
     * також оцінка поточної нерівності як СКЗ вертикальної складової. */
    private fun bump(tMs: Long, gn: Double) {
        val dotAg = linVec[0] * gravity[0] + linVec[1] * gravity[1] + linVec[2] * gravity[2]
        val vert = dotAg / gn                  // вертикальна складова прискорення
        upHist.addLast(abs(vert))
        while (upHist.size > 40) upHist.removeFirst()
        // The roughness is the RMS of the 40 absolute vertical values and is updated on every gyro
        // sample once the window is full.
        if (upHist.size >= 40) Navigation.setRoughNow(sqrt(upHist.sumOf { it * it } / upHist.size))
        if (upHist.size < 40 || tMs - lastBumpT < 3000) return
        // recent (last 8) and bg (first 25) do not overlap within the 40 samples, so the
        // background is measured before the spike.
        val recent = upHist.takeLast(8)
        val bg = upHist.take(25)
        val peak = recent.max()
        // Example: a peak of 5 m/s² counts only if the background averages below 1 and never
        // reaches 2; after that no further bump for 3 s.
        if (peak > 4.0 && bg.average() < 1.0 && bg.max() < 2.0) {
            lastBumpT = tMs
            Navigation.onBump(tMs, peak)
        }
    }

    companion object {
        @Volatile
        var upDev: DoubleArray? = null
    }
}
