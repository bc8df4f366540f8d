package ua.zalneria.core.sky

import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.model.SkyHeading
import ua.zalneria.core.model.SkyObs
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Курс по Солнцу/Луне.
 *
 * Пятно на небе отождествляется с Солнцем или Луной по высоте (по эфемеридам для текущей позиции
 * и времени). Азимут оси устройства = азимут светила − относительный азимут пятна.
 * Наблюдения одного светила копятся в окне; курс выдаётся, если их не меньше трёх за не менее 4 с,
 * за окно пройдено не меньше 40 м и разброс отклонения оси от курса движения не больше 1.5°.
 */
class SkyCompass {

    fun feed(obs: SkyObs, state: NavState): SkyHeading? {
        // Returning here leaves lastT unchanged, so the next accepted call integrates its speed
        // over the whole gap.
        val pos = state.pos ?: return null
        val headingNow = state.headingRad ?: return null

        // Пройденный путь интегрируется по скорости; история пути хранится за последние 30 с.
        lastT?.let { lt ->
            distM += (state.speedMps ?: 0.0) * (obs.t - lt).coerceAtLeast(0) / 1000.0
        }
        // Distance and lastT are updated even when the spot is later rejected as a body.
        lastT = obs.t
        pathAt.addLast(obs.t to distM)
        // 30 s of path history covers the 20 s observation window.
        while (pathAt.isNotEmpty() && obs.t - pathAt.first().first > 30_000) pathAt.removeFirst()

        val sun = Ephemeris.sun(obs.utcMs, pos.lat, pos.lon)
        val moon = Ephemeris.moon(obs.utcMs, pos.lat, pos.lon)

        // Солнце — если оно над горизонтом и совпадает по высоте; Луна — только ночью,
        // при достаточной освещённости и совпадении по высоте.
        val tolRad = Math.toRadians(2.5)
        val body: Pair<String, SkyPos> = when {
            sun.elevationRad > Math.toRadians(-0.5) &&
                abs(obs.elevRad - sun.elevationRad) < tolRad -> "sun" to sun
            sun.elevationRad < Math.toRadians(-4.0) &&
                moon.elevationRad > Math.toRadians( 2.0) &&
                moon.illumination >= 0.25 &&
                abs(obs.elevRad - moon.elevationRad) < tolRad -> "moon" to moon
            else -> {
                debug = "пятно: высота %.1f°, Солнце %.1f°, Луна %.1f° — не светило".format(
                    Math.toDegrees(obs.elevRad),
                    Math.toDegrees(sun.elevationRad),
                    Math.toDegrees(moon.elevationRad),
                )
                return null
            }
        }

        val (bodyName, bodyPos) = body
        // азимут оси устройства = азимут светила − относительный азимут пятна;
        // bearing — отклонение оси от текущего курса движения
        val bodyAxisAz = Geo.wrap2Pi(bodyPos.azimuthRad - obs.relAzRad)
        val bearing = Geo.wrapPi(bodyAxisAz - headingNow)

        buf.addLast(Obs(obs.t, bearing, bodyAxisAz, bodyName))
        // The buffer holds both bodies; only the window length is applied here.
        while (buf.isNotEmpty() && obs.t - buf.first().t > WIN_MS) buf.removeFirst()
        // Берём выборки только одного тела — Солнце и Луна не смешиваются.
        val sel = buf.filter { it.body == bodyName }
        if (sel.size < 3 || sel.last().t - sel.first().t < 4_000) {
            debug = "$bodyName: наблюдений ${sel.size}"; return null
        }
        // Путь, пройденный с первой выборки окна, и среднеквадратичный разброс отклонения
        // вокруг кругового среднего.
        val distWin   = distM - (pathAt.firstOrNull { it.first >= sel.first().t }?.second ?: distM)
        // Circular mean via the sums of sin and cos, so deviations of 179° and −179° average to
        // 180°, not 0°.
        val meanB = atan2(sel.sumOf { sin(it.delta) }, sel.sumOf { cos(it.delta) })
        // Each deviation is wrapped to ±π before squaring, so spread across the ±π seam stays
        // small.
        val ampRad    = sqrt(sel.sumOf { o -> Geo.wrapPi(o.delta - meanB).let { dd -> dd * dd } } / sel.size)

        debug = "$bodyName: наблюдений ${sel.size}, проехали %.0f м, разброс %.1f°".format(distWin, Math.toDegrees(ampRad))

        // Курс принимается только после достаточного пути и при малом разбросе.
        if (!(distWin < 40.0) && !(ampRad > Math.toRadians( 1.5 ))) {
            // Неопределённость = базовая погрешность светила + разброс.
            val conf = Math.toRadians((if (bodyName == "sun") 1.5 else 2.0)) + ampRad
            // Returns the latest axis azimuth, not the window mean; confidence is the body's base
            // error plus the spread, e.g. sun 1.5° + 0.8° = 2.3°.
            return SkyHeading(obs.t, bodyAxisAz, conf, bodyName)
        }
        return null
    }
    fun getDebug(): String = debug

    // --- внутреннее состояние между вызовами ---

    data class Obs(val t: Long, val delta: Double, val axisAz: Double, val body: String)

    private val buf = ArrayDeque<Obs>()
    private val pathAt = ArrayDeque<Pair<Long, Double>>()
    private var lastT: Long? = null
    private var distM = 0.0
    private var debug = ""

    companion object {
        private const val WIN_MS = 20_000L
        private fun dot(a: DoubleArray, b: DoubleArray) =
            a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        private fun norm(a: DoubleArray): DoubleArray {
            val len = sqrt(dot(a, a))
            return doubleArrayOf(a[0] / len, a[1] / len, a[2] / len)
        }

        /** Азимут луча относительно проекции «вниз» на плоскость, перпендикулярную [upDev], и его высота. */
        fun relative(rayDev: DoubleArray, upDev: DoubleArray) = run {
            val ray = norm(rayDev)
            val up = norm(upDev)
            val down = doubleArrayOf(0.0, 0.0, -1.0)

            val downDotUp = dot(down, up)
            // The down vector projected onto the plane perpendicular to up; if up lies along the z
            // axis, the length is zero.
            val e0 = norm(doubleArrayOf(
                down[0] - up[0] * downDotUp,
                down[1] - up[1] * downDotUp,
                down[2] - up[2] * downDotUp,
            ))
            // Swapping the cross-product operands flips the sign of the relative azimuth.
            val left = doubleArrayOf(
                e0[1] * up[2] - e0[2] * up[1],
                e0[2] * up[0] - e0[0] * up[2],
                e0[0] * up[1] - e0[1] * up[0],
            )
            // Rounding can push the dot product past ±1, so it is clamped before asin.
            atan2(dot(ray, left), dot(ray, e0)) to
                asin(dot(ray, up).coerceIn(-1.0, 1.0))
        }
    }
}
