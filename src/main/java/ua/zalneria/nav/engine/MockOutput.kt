package ua.zalneria.nav.engine

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.route.Snapper

/**
 * Тестовый провайдер «gps»: позицию, рассчитанную движком, отдаём другим
 * навигаторам, пока бортовой GPS не подтверждён как доверенный.
 *
 *  • Мок включается только после [BAD_BEFORE_START_MS] без доверенного GPS
 *    и при радиусе неопределённости не больше [MAX_RADIUS_M].
 *  • Периодически мок снимается на [PEEK_MS], чтобы проверить реальный чип;
 *    интервал между проверками растёт от [PEEK_EVERY_MS] до [PEEK_EVERY_MAX_MS].
 *  • Если бортовой GPS снова доверенный — мок не включается.
 */
object MockOutput {

    /** Текущее состояние вывода позиции. */
    enum class State {
        OFF,            // не запущен
        NOT_ALLOWED,    // addTestProvider не разрешён
        WAITING,        // ждём пригодную позицию
        REAL_GPS,       // бортовой GPS подтверждён — мок не нужен
        SENDING,        // мок активен, идёт отдача позиции другим навигаторам
        CHECKING        // мок поставлен на паузу, читаем реальный чип
    }

    val state: StateFlow<State> get() = _state
    private val _state = MutableStateFlow(State.OFF)

    val active: Boolean get() = active_
    @Volatile private var active_ = false
    private var job: Job? = null

    /** Последняя отданная позиция и её время — для ограничения шага. */
    private var outPos: LatLon? = null
    private var outT: Long = 0L
    private var snapper: Snapper? = null

    private const val PROVIDER = "gps"
    private const val PEEK_MS = 8_000L
    private const val PEEK_EVERY_MS = 30_000L        // начальный интервал проверки реального чипа
    private const val PEEK_EVERY_MAX_MS = 120_000L
    private const val MAX_RADIUS_M = 1500.0
    private const val BAD_BEFORE_START_MS = 6_000L   // не входить в мок в первые 6 с

    fun start(ctx: Context, scope: CoroutineScope) {
        // A second start while a job exists is ignored.
        if (job != null) return
        val mgr = ctx.applicationContext.getSystemService(LocationManager::class.java)
        job = scope.launch {
            var peekEvery = PEEK_EVERY_MS
            var nextPeekAt = 0L
            var checkUntil = 0L
            var peeked = false
            var allowSince: Long? = null
            try {
                while (isActive) {
                    val now = SystemClock.elapsedRealtime()
                    val guidance = NavHub.guidance.value
                    val pos = guidance?.position
                    val navState = NavHub.state.value
                    val integrity = navState?.integrity?.state
                    val lastTrustedT = navState?.lastTrustedT
                    val trustedRecently = integrity == GnssIntegrity.TRUSTED &&
                        navState != null && lastTrustedT != null &&
                        (navState.t - lastTrustedT) in 0L..4_000L

                    val usable = guidance?.roadPosition ?: pos?.pos
                    // Scaling σ by 2.45 gives roughly the 95% radius of a 2D Gaussian. Example: σ
                    // = 600 m gives 1470 m, which passes; σ = 613 m gives about 1502 m, which is
                    // refused.
                    val radiusM = pos?.sigmaM?.let { it * 2.45 }
                    val ok = usable != null && radiusM?.isFinite() == true && radiusM <= MAX_RADIUS_M

                    if (!active_) {
                        if (trustedRecently) {
                            _state.value = State.REAL_GPS
                            peekEvery = PEEK_EVERY_MS
                            allowSince = null
                        } else {
                            val checking = now < checkUntil
                            // A SUSPICIOUS reading during a check ends the check early and counts
                            // as unconfirmed.
                            val suspect = checking && integrity == GnssIntegrity.SUSPICIOUS
                            if (suspect) checkUntil = 0L
                            // Проверка закончилась без подтверждения — следующую делаем реже.
                            if (peeked && (!checking || suspect)) {
                                if (!trustedRecently) {
                                    // The interval doubles after each unconfirmed check: 30 s, 60
                                    // s, then capped at 120 s.
                                    peekEvery = (peekEvery * 2).coerceAtMost(PEEK_EVERY_MAX_MS)
                                }
                                peeked = false
                            }
                            // allowSince is cleared only by trusted GPS. After a check the 6 s
                            // wait is not repeated, so the mock can resume on the next tick.
                            if (allowSince == null) allowSince = now
                            if (checking && !suspect) {
                                _state.value = State.CHECKING
                            } else if (ok && now - allowSince >= BAD_BEFORE_START_MS) {
                                if (enable(mgr)) {
                                    _state.value = State.SENDING
                                    // nextPeekAt is set only here, so the first check comes one
                                    // interval after the mock starts.
                                    nextPeekAt = now + peekEvery
                                } else {
                                    _state.value = State.NOT_ALLOWED
                                }
                            } else if (_state.value != State.NOT_ALLOWED) {
                                _state.value = State.WAITING
                            }
                        }
                    }

                    if (active_) {
                        if (now >= nextPeekAt) {
                            disable(mgr)
                            _state.value = State.CHECKING
                            checkUntil = now + PEEK_MS
                            peeked = true
                        } else if (ok && usable != null && radiusM != null) {
                            val h = smooth(usable, now, pos?.speedMps, pos?.headingRad,
                                pos?.headingSigmaRad)
                            push(mgr, h.first.lat, h.first.lon, radiusM, pos?.speedMps, h.second,
                                if (h.second != null) 0.3 else null)
                        }
                    }
                    delay(1_000)
                }
            } finally {
                // This runs on cancellation too, so stop() never leaves the test provider
                // installed.
                disable(mgr)
                _state.value = State.OFF
            }
        }
    }

    fun stop() {
        // outT is kept, but the dt clamp limits its effect.
        job?.cancel(); job = null; outPos = null
    }

    fun cleanup(ctx: Context) {
        runCatching { ctx.applicationContext.getSystemService(LocationManager::class.java)
            .removeTestProvider(PROVIDER) }
    }

    private fun enable(mgr: LocationManager): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mgr.addTestProvider(PROVIDER,
                /* requiresNetwork */ false, /* requiresSatellite */ true,
                /* requiresCell */ false, /* hasMonetaryCost */ false,
                /* supportsAltitude */ true, /* supportsSpeed */ true,
                /* supportsBearing */ true,
                ProviderProperties.POWER_USAGE_LOW,
                ProviderProperties.ACCURACY_FINE)
        } else {
            @Suppress("DEPRECATION")
            mgr.addTestProvider(PROVIDER, false, true, false, false, true, true, true,
                android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_FINE)
        }
        mgr.setTestProviderEnabled(PROVIDER, true)
        active_ = true
        NavHub.logEvent("Позиція для інших навігаторів: передаємо розрахунок замість GPS")
        true
    }.getOrDefault(false)

    private fun disable(mgr: LocationManager) {
        if (!active_) return
        active_ = false; outPos = null
        runCatching { mgr.removeTestProvider(PROVIDER) }
        NavHub.logEvent("Позиція для інших навігаторів: повернуто справжній GPS")
    }

    /**
     * Ограничивает шаг относительно прошлой отданной позиции, привязывает точку
     * к графу дорог (не дальше 60 м) и согласует курс с направлением дороги.
     * Без графа или без привязки отдаётся исходная точка.
     */
    private fun smooth(pos: LatLon, now: Long, speedMps: Double?, headingRad: Double?,
                       headingSigmaRad: Double?): Pair<LatLon, Double?> {
        val prev = outPos
        // The loop ticks about once a second. dt is clamped, so the first call (outT = 0) or a
        // long pause allows at most 5 s of travel.
        val dt = ((now - outT) / 1000.0).coerceIn(0.2, 5.0)
        var target = pos
        if (prev != null) {
            val gap = Geo.distance(prev, pos)
            // A gap over 3 km is taken whole instead of being crawled towards.
            if (gap <= 3_000.0) {
                // Example: 10 m/s gives (15 + 10) × 1 s = 25 m per tick. With no speed, 5 m/s is
                // assumed, giving 17.5 m.
                val maxStep = ((speedMps ?: 0.0).coerceAtLeast(5.0) * 1.5 + 10.0) * dt
                if (gap > maxStep) {
                    val k = maxStep / gap
                    target = LatLon(prev.lat + (pos.lat - prev.lat) * k,
                        prev.lon + (pos.lon - prev.lon) * k)
                }
            }
        }
        val moved = if (prev != null) Geo.distance(prev, target) else 0.0
        var bearing: Double? = when {
            moved > 2.0 -> Geo.bearing(prev!!, target)
            // A reported heading is used only when the position has not moved more than 2 m.
            headingRad != null && (headingSigmaRad ?: Math.PI) < Math.PI / 4 -> headingRad
            else -> null
        }
        outPos = target; outT = now

        val graph = Navigation.graph
        // The Snapper is rebuilt whenever the graph object itself is replaced.
        if (graph != null && snapper?.g !== graph) snapper = Snapper(graph)
        if (graph == null) snapper = null
        val snap = runCatching { snapper?.snap(target, bearing, 60.0) }
            .getOrNull()?.takeIf { it.distM <= 60.0 }
        return if (snap != null) {
            // Курс против направления ребра — берём встречное направление.
            if (bearing != null) {
                val laneRad = snap.bearingRad
                // A course within 90° of the edge takes the edge direction. Otherwise it takes the
                // opposite direction.
                bearing = if (abs(Geo.wrapPi(bearing - laneRad)) <= Math.PI / 2) laneRad
                          else Geo.wrap2Pi(laneRad + Math.PI)
            }
            Pair(snap.point, bearing)
        } else Pair(target, bearing)
    }

    private fun push(mgr: LocationManager, lat: Double, lon: Double,
                     accuracyM: Double, speedMps: Double?, bearingRad: Double?,
                     bearingSigmaRad: Double?) {
        val loc = Location(PROVIDER).apply {
            latitude = lat; longitude = lon
            // accuracyM — радиус 2.45σ; переводим в σ и масштабируем.
            accuracy = (accuracyM / 2.45 * 1.52).toFloat().coerceAtLeast(3f)
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // Speed is always reported with a fixed 2 m/s accuracy.
            speedMps?.let { speed = it.toFloat(); speedAccuracyMetersPerSecond = 2f }
            // Курс только в движении и при достаточно точном направлении.
            if (bearingRad != null &&
                (speedMps ?: 0.0) > 1.5 &&
                (bearingSigmaRad ?: Math.PI) < Math.PI / 4) {
                // This normalises to [0, 360), including negative angles.
                bearing = ((Math.toDegrees(bearingRad) % 360 + 360) % 360).toFloat()
                bearingAccuracyDegrees = Math.toDegrees(bearingSigmaRad ?: 0.3).toFloat()
            }
        }
        runCatching { mgr.setTestProviderLocation(PROVIDER, loc) }.onFailure {
            // Запись отклонена — мок больше недоступен.
            active_ = false; outPos = null
            _state.value = State.NOT_ALLOWED
            runCatching { mgr.removeTestProvider(PROVIDER) }
        }
    }
}
