/*
 * Detects tunnel entry and exit from satellite counts, and the start and end of rough road from
 * vibration, using short time windows of recent samples. feed routes each measurement to its
 * handler. Light and noise samples are only buffered, and the satellite handler reads them later
 * to decide how confident an entry is. Tunnel state (inTunnel, tunnelT) and road state (rough,
 * lastSurfaceEventT) persist between calls, so measurements must arrive in time order. Every
 * emitted event also overwrites debug with a readable explanation.
 */
package ua.zalneria.core.landmarks

import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.LightLevel
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.NoiseLevel
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.TransitionKind
import ua.zalneria.core.model.VibrationLevel
import ua.zalneria.core.motion.MotionMode

/**
 * Находит «переходные» события пути по телеметрии — без каких-либо заранее
 * размеченных зон:
 *
 *  • Въезд в тоннель: на ходу спутники резко пропали сразу после хорошего приёма.
 *    Уверенность растёт, если одновременно сильно упал свет и стало громче.
 *  • Выезд из тоннеля: спутников снова не меньше восьми.
 *  • Начало / конец разбитого участка: тряска выросла / опала минимум в 2,2 раза
 *    при примерно той же скорости.
 */
class TransitionDetector {

    /**
     * Timestamped samples kept in the rolling windows; Vib also stores the speed at that moment,
     * so road changes can be compared at similar speeds.
     */
    data class Sat(val t: Long, val visible: Int)
    data class Lv(val t: Long, val x: Double)
    data class Vib(val t: Long, val rms: Double, val v: Double)

    /**
     * Rolling windows trimmed by push: 20 s for satellites, 30 s for light and noise, 25 s for
     * vibration.
     */
    private val sats = ArrayDeque<Sat>()
    private val light = ArrayDeque<Lv>()
    private val noise = ArrayDeque<Lv>()
    private val vib = ArrayDeque<Vib>()

    private var inTunnel = false
    private var tunnelT = 0L
    /**
     * Null means the road state is still unknown, so either the first ROUGH_START or the first
     * ROUGH_END is allowed.
     */
    private var rough: Boolean? = null
    /**
     * Starts far in the past so the 15 s cooldown passes at once, and e.t minus it cannot
     * overflow.
     */
    private var lastSurfaceEventT = Long.MIN_VALUE / 2

    var debug: String = ""
        private set

    /**
     * Only satellite and vibration samples can produce events.
     */
    fun feed(m: Measurement, state: NavState?): List<TransitionEvent> = when (m) {
        is GnssSignal -> onSats(m, state)
        is LightLevel -> { push(light, Lv(m.t, m.lux), 30_000); emptyList() }
        is NoiseLevel -> { push(noise, Lv(m.t, m.db), 30_000); emptyList() }
        is VibrationLevel -> onVib(m, state)
        else -> emptyList()
    }

    private fun onSats(e: GnssSignal, state: NavState?): List<TransitionEvent> {
        push(sats, Sat(e.t, e.satsVisible), 20_000)
        // With no nav state, speed counts as 0, which blocks entry detection.
        val speed = state?.speedMps ?: 0.0

        if (!inTunnel) {
            // Вход: спутников почти нет, и при этом мы едем.
            if (e.satsVisible > 3 || speed < 3.0) {
                return emptyList()
            }
            // Непрерывная серия последних замеров с ≤3 спутниками.
            val lowRun = sats.takeLastWhile { it.visible <= 3 }
            // lowRun always holds at least the current sample, because it was just pushed and has
            // at most 3 satellites.
            val runStart = lowRun.first().t
            if (e.t - runStart < 3000L) {
                return emptyList()
            }
            // Дыра в замерах больше 3 с — серии не доверяем.
            if (lowRun.zipWithNext().any { (prev, next) -> next.t - prev.t > 3000L }) {
                return emptyList()
            }
            // Хороший приём (≥10 спутников) должен быть прямо перед обрывом.
            val before = sats.lastOrNull { it.visible >= 10 } ?: return emptyList()
            // The last sample with 10 or more satellites must fall 1–4 s before the outage. If it
            // has already left the 20 s window, nothing is detected.
            if (runStart - before.t !in 1L..4000L) {
                return emptyList()
            }
            // There must also be a peak of at least 10 satellites 2–8 s before runStart.
            val peakBefore = sats
                .filter { runStart - it.t in 2_000L..8_000L }
                .maxOfOrNull { it.visible } ?: return emptyList()
            if (peakBefore < 10) {
                return emptyList()
            }
            // Свет: было светло и стало минимум в 5 раз темнее.
            val luxBefore = median(light.filter {
                it.t in (runStart - 12_000L..runStart - 2_000L)
            }.map { it.x })
            val luxAfter = median(light.filter { it.t >= runStart - 500 }.map { it.x })
            val lightDrop = luxBefore != null && luxAfter != null &&
                luxBefore >= 200.0 && luxAfter <= luxBefore / 5.0
            // Шум: после обрыва стало громче минимум на 4.
            val noiseBefore = median(noise.filter {
                it.t in (runStart - 12_000L..runStart - 2_000L)
            }.map { it.x })
            val noiseAfter = median(noise.filter { it.t >= runStart - 500 }.map { it.x })
            val noiseRise = noiseBefore != null && noiseAfter != null &&
                noiseAfter - noiseBefore >= 4.0
            // Possible values are 0.5, 0.7, 0.8 and 1.0, so the 0.7 threshold needs a light drop,
            // a noise rise, or both.
            var conf = if (lightDrop) 0.8 else 0.5
            if (noiseRise) conf += 0.2
            if (conf < 0.7) {
                return emptyList()
            }
            inTunnel = true
            // The entry is dated to the start of the outage, not to the moment of detection.
            tunnelT = runStart
            debug = String.format(
                "тоннель? спутников было $peakBefore, стало ${e.satsVisible}, уверенность %.1f", conf,
            )
            return listOf(TransitionEvent(runStart, TransitionKind.TUNNEL_ENTER, e.t, conf))
        }

        // The timeout is counted from runStart. After 10 minutes the state resets silently.
        if (e.t - tunnelT > 600_000L) {
            // Слишком долго «в тоннеле» — сбрасываем состояние без события,
            // чтобы стейт-машина не залипла.
            inTunnel = false
            return emptyList()
        }
        if (e.satsVisible < 8) {
            return emptyList()
        }
        // Exit does not check speed; 8 or more satellites is enough.
        inTunnel = false
        debug = "выезд из тоннеля: спутников ${e.satsVisible}"
        return listOf(TransitionEvent(e.t, TransitionKind.TUNNEL_EXIT, e.t, 0.6))
    }

    private fun onVib(e: VibrationLevel, state: NavState?): List<TransitionEvent> {
        // Vibration is ignored outside vehicle mode or below 4 m/s. The buffer is cleared so that
        // readings from walking or standing never mix into the comparison.
        val v = state?.speedMps ?: return emptyList()
        if (state.motion != MotionMode.VEHICLE || v < 4.0) {
            vib.clear()
            return emptyList()
        }
        push(vib, Vib(e.t, e.rms, v), 25_000)
        // After a surface event, the next one waits 15 s.
        if (e.t - lastSurfaceEventT < 15_000L) {
            return emptyList()
        }

        // "before" covers samples 5–20 s old and "after" covers the last 4 s. The gap between them
        // separates the two levels.
        val before = vib.filter { e.t - it.t in 5_000L..20_000L }
        val after = vib.filter { e.t - it.t < 4_000L }
        if (before.size < 8 || after.size < 3) {
            return emptyList()
        }
        // The size checks above guarantee these lists are non-empty, so the median is never null.
        val bR = median(before.map { it.rms })!!
        val aR = median(after.map { it.rms })!!
        val bV = median(before.map { it.v })!!
        // Example: a median speed of 10 m/s before and 15 m/s after gives 1.5, which is inside
        // 0.6..1.6.
        val vFactor = median(after.map { it.v })!! / bV
        if (vFactor !in 0.6..1.6) {
            return emptyList()
        }

        // Момент перехода — первый замер, пересёкший среднее геометрическое уровней.
        val midR = Math.sqrt(bR * aR)
        // Example: bR 0.5 and aR 2.0 give midR 1.0. The time is taken from the first recent sample
        // at or above 1.0, or from the earliest recent sample if none crosses.
        val crossT = if (aR > bR) {
            after.firstOrNull { it.rms >= midR }?.t ?: after.first().t
        } else {
            after.firstOrNull { it.rms <= midR }?.t ?: after.first().t
        }

        // Example: bR 0.5 and aR 1.2 give a ratio of 2.4 with aR ≥ 0.8, so this is ROUGH_START
        // unless the road is already rough.
        val kind = when {
            rough != true && aR / bR >= 2.2 && aR >= 0.8 ->
                TransitionKind.ROUGH_START
            rough != false && bR / aR >= 2.2 && bR >= 0.8 ->
                TransitionKind.ROUGH_END
            else -> return emptyList()   // ярлык не определился — лучше промолчать
        }
        rough = kind == TransitionKind.ROUGH_START
        lastSurfaceEventT = e.t
        // Clearing the buffer means the next decision needs 8 fresh "before" samples.
        vib.clear()
        debug = String.format(
            "покрытие: тряска %.2f → %.2f м/с² (%s)", bR, aR, kind,
        )
        return listOf(TransitionEvent(crossT, kind, e.t, 0.6))
    }

    /**
     * For an even count this takes the upper middle value: [1, 2, 3, 4] gives 3. An empty list
     * gives null.
     */
    private fun median(xs: List<Double>): Double? {
        val s = xs.sorted()
        return if (s.isEmpty()) null else s[s.size / 2]
    }

    /**
     * Appends the sample, then drops samples from the front while they are older than the horizon,
     * measured against the new sample's time.
     */
    private fun <T> push(dq: ArrayDeque<T>, sample: T, horizonMs: Long) {
        dq.addLast(sample)
        val t = when (sample) {
            is Sat -> sample.t
            is Lv -> sample.t
            is Vib -> sample.t
            else -> 0L
        }
        while (dq.isNotEmpty()) {
            val front = dq.first()
            val ft = when (front) {
                is Sat -> front.t
                is Lv -> front.t
                is Vib -> front.t
                else -> 0L
            }
            // Eviction stops at the first sample inside the horizon, so this relies on timestamps
            // never decreasing.
            if ((t - ft) > horizonMs) {
                dq.removeFirst()
            } else {
                break
            }
        }
    }
}
