/*
 * Simulates a moving walker or vehicle, feeds FusionEngine with modelled sensor measurements and
 * scores its position estimate against the simulated truth. run steps the truth at 10 Hz through
 * the legs of a Config. Each tick it builds gyro, step or stationary, compass, GNSS and optional
 * Wi-Fi measurements, passes them to the engine, and about once per second stores an estimate in a
 * Result. gnss chooses what the receiver reports from the GnssProfile and the event window,
 * falling back to gnssReal for a noisy true fix. report turns a list of Results into a Markdown
 * table plus one error-growth line per scenario.
 */
package ua.zalneria.core.replay

import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.StepEvent
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.motion.MotionPreference
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Синтетические сценарии для ядра.
 *
 * Это НЕ реальные испытания. Траектории и шумы сенсоров заданы моделью,
 * seed зафиксирован — прогоны повторяемы. Ошибка меряется как
 * «оценка vs истинная позиция» примерно раз в секунду.
 */
object Synthetic {

    private const val TWO_PI = 2 * PI

    /**
     * Origin of the ENU frame the truth moves in; LVIV is the origin of the frame that spoofed
     * fixes are placed in.
     */
    val KYIV = LatLon(50.4501, 30.5234)
    val LVIV = LatLon(49.8397, 24.0297)

    // ===== Результаты =====

    data class Sample(val tS: Double, val errM: Double, val sigmaM: Double, val mode: NavMode, val integrity: GnssIntegrity)

    /**
     * Samples are in increasing tS order because run appends them as simulated time grows;
     * finalSample needs at least one sample.
     */
    data class Result(
        val cfg: Config,
        val samples: List<Sample>,
        val log: List<String>,
    ) {
        fun after(sinceS: Double) = samples.filter { it.tS >= sinceS }

        // Both bounds are inclusive, so meanErr(toS = eventS) also counts a sample taken exactly
        // at the event time.
        fun meanErr(fromS: Double = 0.0, toS: Double = Double.MAX_VALUE) =
            samples.filter { it.tS in fromS..toS }.map { it.errM }.average()

        // Returns 0.0 when no sample lies at or after sinceS.
        fun maxErrAfter(sinceS: Double) =
            after(sinceS).maxOfOrNull { it.errM } ?: 0.0

        fun finalSample() = samples.last()

        /** Доля отсчётов, у которых ошибка не больше 3·σ. */
        fun coverage3Sigma(sinceS: Double = 0.0): Double {
            // Each sample is judged against its own sigma at that moment: an error of 40 m counts
            // with σ 15 m (40 ≤ 45) but not with σ 12 m.
            val s = after(sinceS)
            val within = s.count { it.errM <= 3.0 * it.sigmaM }
            return within.toDouble() / s.size
        }
    }

    // ===== Прогон =====

    fun run(cfg: Config): Result {
        // There is one Random per run, and it is drawn in a fixed order each tick, so the same
        // Config and seed give the same samples.
        val rng = Random(cfg.seed)
        val logLines = ArrayList<String>()
        // Engine log entries are collected as strings and returned in Result.log.
        val engine = FusionEngine(
            log = { logLines.add(it.toString()) },
            motionPreference = if (cfg.walking) MotionPreference.WALK else MotionPreference.VEHICLE,
        )

        val frame = LocalFrame(KYIV)
        val gnssFrame = LocalFrame(LVIV) // «другой город» для ложной точки

        // Truth starts at the frame origin already facing the first leg's heading, so no turn
        // happens at the very start.
        var trueHeading = Math.toRadians(cfg.legs.first().headingDeg)
        var trueE = 0.0
        var trueN = 0.0
        var simT = 0.0

        val dt = 0.1 // 10 Гц
        // The default of 2 °/min becomes about 0.0333 °/s, which adds about 0.0033° to every 0.1 s
        // yaw delta.
        val gyroBiasRadPerS = Math.toRadians(cfg.gyroBiasDegPerMin) / 60.0
        val magBiasRad = Math.toRadians(4.0)

        val samples = ArrayList<Sample>()
        // Starting at -1.0 makes every first interval check fire at simT = 0.
        var lastGnssS = -1.0
        var lastTickS = -1.0
        var lastWifiS = -1.0
        var stepAcc = 0.0
        // Flipped after every GNSS attempt, even when no fix is returned, so JUMPING alternates
        // between a far fix and a real fix about once per second.
        var gnssJumpPhase = false
        var lastMagS = -1.0

        for (leg in cfg.legs) {
            val target = Math.toRadians(leg.headingDeg)
            // The division is truncated, so a duration that is not a whole number of ticks drops
            // the remainder.
            val ticks = (leg.durationS / dt).toInt()
            for (i in 0 until ticks) {
                val nowMs = (simT * 1000).toLong()

                // --- Истина двигается (плавный поворот + вперёд) ---
                val maxDh = Math.toRadians(30.0) * dt
                // Turning is capped at 30°/s, so maxDh is 3° per tick and a 90° change of leg
                // heading takes 30 ticks (3 s); wrapPi makes the turn go the short way.
                val dh = Geo.wrapPi(target - trueHeading).coerceIn(-maxDh, maxDh)
                trueHeading = Geo.wrap2Pi(trueHeading + dh)
                val speed = leg.speed
                // East uses sin and north uses cos because the heading is measured clockwise from
                // north.
                trueE += sin(trueHeading) * speed * dt
                trueN += cos(trueHeading) * speed * dt
                val truePos = frame.fromEnu(trueE, trueN)

                // --- Измерения сенсоров (с шумом и смещениями модели) ---
                val meas = ArrayList<Measurement>()
                // The gyro reports the true turn plus the per-tick bias plus 0.05° Gaussian noise,
                // so the engine integrates the bias as drift.
                meas += YawDelta(nowMs, dh + gyroBiasRadPerS * dt + rng.nextGaussian() * Math.toRadians(0.05), dt)
                if (cfg.walking && speed > 0.1) {
                    // Steps come from distance walked. At 1.4 m/s each tick adds 0.14 m, so with
                    // 0.75 m steps an event fires every 5–6 ticks, about 1.9 steps per second.
                    // Subtracting instead of resetting keeps the leftover distance.
                    stepAcc += speed * dt
                    if (stepAcc >= cfg.trueStepLength) {
                        stepAcc -= cfg.trueStepLength
                        meas += StepEvent(nowMs)
                    }
                } else if (speed < 0.05 && i % 10 == 0) {
                    meas += Stationary(nowMs) // ~1 Гц
                }

                // A compass reading every 0.5 s with a constant 4° offset and 6° noise, wrapped to
                // 0..2π.
                if (cfg.magAvailable && simT - lastMagS >= 0.5) {
                    meas += MagHeading(nowMs, Geo.wrap2Pi(trueHeading + magBiasRad + rng.nextGaussian() * Math.toRadians(6.0)), 0.9)
                    lastMagS = simT
                }

                // --- GNSS по профилю сценария ---
                if (simT - lastGnssS >= 1.0) {
                    // GnssSignal is added only when a fix exists, and ahead of it. A null from
                    // gnss models a dropout with no signal report either.
                    gnss(cfg, simT, truePos, trueE, trueN, trueHeading, speed, rng, gnssFrame, gnssJumpPhase)?.let {
                        meas += GnssSignal(nowMs, satsVisible = 20, satsUsed = 12, cn0Top4 = 38.0 + rng.nextGaussian(), cn0Std = 4.0, agcDb = null)
                        meas += it
                    }
                    gnssJumpPhase = !gnssJumpPhase
                    lastGnssS = simT
                }

                val wifiEveryS = cfg.wifiAnchorsEveryS
                if (wifiEveryS != null && simT - lastWifiS >= wifiEveryS) {
                    // Anchors scatter 25 m per axis around the truth while reporting a sigma of 35
                    // m.
                    val anchor = frame.fromEnu(trueE + rng.nextGaussian() * 25, trueN + rng.nextGaussian() * 25)
                    meas += RadioFix(nowMs, anchor, sigmaM = 35.0, source = RadioKind.WIFI, emittersUsed = 4)
                    lastWifiS = simT
                }

                // All of a tick's measurements are processed before tick, so each sampled estimate
                // already includes that tick's data.
                for (m in meas) engine.process(m)

                // --- Тик ~1 Гц: снимаем оценку ---
                if (simT - lastTickS >= 1.0) {
                    // Runs about once per second. A tick where the engine has no position produces
                    // no sample, so samples may start later than 0 s.
                    val s = engine.tick(nowMs)
                    val est = s.pos
                    if (est != null) {
                        val err = Geo.distance(est, truePos)
                        samples += Sample(simT, err, s.sigmaM, s.navMode, s.integrity.state)
                    }
                    lastTickS = simT
                }

                simT += dt
            }
        }
        return Result(cfg, samples, logLines)
    }

    private fun gnss(
        cfg: Config, simT: Double, truePos: LatLon, trueE: Double, trueN: Double,
        trueHeading: Double, trueSpeed: Double, rng: Random, gnssFrame: LocalFrame, jumpPhase: Boolean,
    ): GnssFix? {
        val nowMs = (simT * 1000).toLong()
        // The window is [gnssEventS, gnssBackS). With the defaults of 120 s and MAX_VALUE, the
        // profile applies from 120 s to the end. LOST_THEN_BACK with gnssBackS 300 gets real fixes
        // again from 300 s.
        val afterEvent = simT >= cfg.gnssEventS && simT < cfg.gnssBackS
        if (!afterEvent) return gnssReal(truePos, nowMs, rng, trueSpeed, trueHeading)
        return when (cfg.gnss) {
            GnssProfile.NORMAL -> gnssReal(truePos, nowMs, rng, trueSpeed, trueHeading)
            GnssProfile.LOST, GnssProfile.LOST_THEN_BACK -> null
            // Uses the true ENU offsets but in the Lviv frame, so the fake track keeps the true
            // shape and speed but is moved to another city, with a claimed accuracy of 4 m.
            GnssProfile.SPOOF_OTHER_CITY -> GnssFix(nowMs, gnssFrame.fromEnu(trueE, trueN), accuracyM = 4.0, speedMps = trueSpeed, speedAccMps = 0.3,
                bearingRad = if (trueSpeed > 0.5) trueHeading else null, bearingAccRad = Math.toRadians(5.0), false, 0L)
            // The far fix lies 8000 m east and 3000 m south of the truth, about 8.5 km away.
            GnssProfile.JUMPING -> if (jumpPhase) GnssFix(nowMs, LocalFrame(truePos).fromEnu(8000.0, -3000.0), accuracyM = 6.0)
                                   else gnssReal(truePos, nowMs, rng, trueSpeed, trueHeading)
        }
    }

    private fun gnssReal(truePos: LatLon, nowMs: Long, rng: Random, trueSpeed: Double, trueHeading: Double): GnssFix {
        // Noise is applied in a frame centred on the truth, so the offsets are metres east and
        // north.
        val nf = LocalFrame(truePos)
        // The noise is 4 m per axis, while accuracyM claims 5 m.
        val pos = nf.fromEnu(rng.nextGaussian() * 4.0, rng.nextGaussian() * 4.0)
        // Speed gets 0.2 m/s of noise; a bearing is given only above 0.5 m/s, with 3° of noise.
        return GnssFix(nowMs, pos, accuracyM = 5.0, speedMps = trueSpeed + rng.nextGaussian() * 0.2, speedAccMps = 0.3,
            bearingRad = if (trueSpeed > 0.5) Geo.wrap2Pi(trueHeading + rng.nextGaussian() * Math.toRadians(3.0)) else null,
            bearingAccRad = Math.toRadians(5.0), false, 0L)
    }

    private fun hypot(dx: Double, dy: Double) = sqrt(dy * dy + dx * dx)

    // ===== Config =====

    data class Leg(val headingDeg: Double, val speed: Double, val durationS: Double)

    enum class GnssProfile { NORMAL, LOST, SPOOF_OTHER_CITY, JUMPING, LOST_THEN_BACK }

    /**
     * All times are seconds of simulated time. The defaults put the GNSS event at 120 s, which is
     * the end of the first leg in both standard routes.
     */
    data class Config(
        val name: String,
        val legs: List<Leg>,
        val walking: Boolean,           // true = пешком
        val gnss: GnssProfile,
        val gnssEventS: Double = 120.0,
        val gnssBackS: Double = Double.MAX_VALUE,
        val wifiAnchorsEveryS: Double? = null, // знакомые Wi-Fi-якоря раз в N с
        val magAvailable: Boolean = true,
        /** Систематический уход гироскопа, °/мин. */
        val gyroBiasDegPerMin: Double = 2.0,
        val trueStepLength: Double = 0.75,
        val seed: Long = 1,
    )

    // ===== Отчёт =====

    fun report(results: List<Result>): String = buildString {
        appendLine("# Синтетические сценарии (НЕ реальные испытания)")
        appendLine()
        appendLine("Траектории и шумы сенсоров заданы моделью в `core/.../replay/Synthetic.kt`. Реальные маршруты — этап 4.")
        appendLine()
        appendLine("| Сценарий | Ср. ошибка до события, м | Макс. ошибка после события, м | Ошибка в конце, м | σ в конце, м | Истина в 3σ, % | Режим в конце |")
        appendLine("|---|---|---|---|---|---|---|")
        for (r in results) {
            val eventS = r.cfg.gnssEventS
            val last = r.finalSample()
            // The mean error covers samples up to and including gnssEventS, the max error covers
            // samples from it onward, and 3σ coverage covers the whole run.
            appendLine("| ${r.cfg.name} | ${"%.1f".format(r.meanErr(toS = eventS))} | ${"%.0f".format(r.maxErrAfter(eventS))} | ${"%.0f".format(last.errM)} | ${"%.0f".format(last.sigmaM)} | ${"%.0f".format(r.coverage3Sigma() * 100)} | ${last.mode} |")
        }
        appendLine()
        appendLine("Рост ошибки во времени (каждые 120 с):")
        for (r in results) {
            // Picks samples with tS in [0,1), [120,121) and so on. Ticks are at least 1 s apart,
            // so there is at most one sample per window, and a window that no tick falls in
            // contributes nothing.
            appendLine("- ${r.cfg.name}: " + r.samples.filter { it.tS.toInt() % 120 == 0 }.joinToString(" → ") { "%.0f".format(it.errM) } + "")
        }
    }

    // ===== Сценарии =====

    fun standardScenarios(): List<Config> {
        // The walking route lasts 1720 s at 1.4 m/s, about 2.4 km; 1600 s and 2240 m of it come
        // after the 120 s event.
        val walkLegs = listOf(Leg(0.0, 1.4, 120.0), Leg(90.0, 1.4, 300.0), Leg(180.0, 1.4, 250.0),
            Leg(90.0, 1.4, 300.0), Leg(0.0, 1.4, 400.0), Leg(270.0, 1.4, 350.0))
        // The driving route totals 450 s and includes a 30 s stop at speed 0, which exercises the
        // Stationary path.
        val driveLegs = listOf(Leg(45.0, 14.0, 120.0), Leg(135.0, 14.0, 60.0), Leg(45.0, 14.0, 60.0),
            Leg(135.0, 14.0, 60.0), Leg(45.0, 0.0, 30.0), Leg(45.0, 12.0, 120.0))
        return listOf(
            Config("1. GNSS в норме (пешком)", walkLegs, walking = true, gnss = GnssProfile.NORMAL),
            Config("2. GNSS пропал (пешком, ~2,4 км без GNSS)", walkLegs, walking = true, gnss = GnssProfile.LOST),
            Config("3. Ложная точка в другом городе (авто)", driveLegs, walking = false, gnss = GnssProfile.SPOOF_OTHER_CITY),
            Config("4. GNSS скачет между удалёнными точками (авто)", driveLegs, walking = false, gnss = GnssProfile.JUMPING),
            Config("10. Похожие повороты, GNSS пропал (авто, без OBD)", driveLegs, walking = false, gnss = GnssProfile.LOST),
            // Знакомая сеть Wi-Fi — второй источник координат.
            Config("11. Пешком несколько км + знакомые Wi-Fi раз в 60 с", walkLegs, walking = true, gnss = GnssProfile.LOST,
                wifiAnchorsEveryS = 60.0),
            // Нижний предел: только инерциалка (компас отключён).
            Config("12. Только инерциальные (пешком, без компаса)", walkLegs, walking = true, gnss = GnssProfile.LOST,
                magAvailable = false),
            // GNSS пропадает на 120 с и возвращается на 300 с.
            Config("Восстановление: GNSS вернулся (авто)", driveLegs, walking = false,
                gnss = GnssProfile.LOST_THEN_BACK, gnssBackS = 300.0),
        )
    }
}
