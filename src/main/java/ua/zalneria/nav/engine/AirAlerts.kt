package ua.zalneria.nav.engine

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ua.zalneria.core.geo.LatLon
import ua.zalneria.nav.maps.OBLASTS

/**
 * Живая повітряна тривога — опрос сервиса тревог: JSON с состоянием тревоги
 * по регионам Украины.
 *
 * Режим тревоги = алерт в области, где находится пользователь. Регион
 * определяется по позиции через обводы OBLASTS. Поллинг раз в минуту.
 *
 * Вкл/выкл через [setEnabled]. Сеть — HttpURLConnection; ошибка опроса
 * сохраняется в состоянии как текст.
 */
object AirAlerts {
    private const val URL_API = "https://ubilling.net.ua/aerialalerts/"
    /** The alerts service; [URL_API] unless a run or test sets -Dzalneria.alerts.url or this. */
    @Volatile var url: String = System.getProperty("zalneria.alerts.url") ?: URL_API
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _state = MutableStateFlow(AlertState())
    val state: StateFlow<AlertState> = _state

    /** Один опрос сервиса: регион по текущей позиции и его статус тревоги. */
    private fun poll() {
        // Falls back to the last trusted fix when there is no current one; with neither, region
        // stays null.
        val pos = (NavHub.state.value?.pos ?: NavHub.state.value?.lastTrustedPos)
        val region = pos?.let(::regionOf)
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", "zalneria-nav")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val states = json.getJSONObject("states")
            val obl = region?.let(states::optJSONObject)
            // No region, or a region missing from "states", counts as no alert.
            val alert = obl?.optBoolean("alertnow") == true
            val wasActive = _state.value.active
            // A successful poll clears any earlier error.
            _state.value = AlertState(region, alert, obl?.optString("changed"), null)
            NavHub.setAlertMode(alert)
            // лог только на СМЕНУ состояния, не на каждый поллинг
            if (alert != wasActive)
                // The first alert after enabling is logged, because the reset state starts
                // inactive.
                NavHub.logEvent(if (alert) "ТРИВОГА: ${region ?: "?"}"
                             else "Відбій: ${region ?: "?"}")
        } catch (e: Exception) {
            // ошибка сети/разбора: регион и текст ошибки в состояние
            _state.value = _state.value.copy(region = region, error = e.message)
        }
    }

    /** Область по координате: наименьший по площади подходящий bbox. null — вне всех областей. */
    fun regionOf(p: LatLon): String? {
        // Київ и Севастополь — отдельные регионы
        if (p.lat in 50.21..50.59 && p.lon in 30.24..30.83) return "м. Київ"
        // City boxes are tested before OBLASTS because they overlap oblast boxes that would
        // otherwise match.
        if (p.lat in 44.45..44.75 && p.lon in 33.35..33.95) return "м. Севастополь"
        // When boxes overlap, the smallest wins: a 2°×1° box (area 2) beats a 3°×2° one (area 6).
        return OBLASTS.filter { p.lat in it.south..it.north && p.lon in it.west..it.east }
            .minByOrNull { (it.east - it.west) * (it.north - it.south) }
            ?.let {
                // Results are looked up as keys in the service's "states" object.
                when {
                    it.name.contains("Київська") -> "Київська область"
                    it.name.contains("АР Крим") -> "Автономна Республіка Крим"
                    else -> "${it.name} область"
                }
            }
    }

    /** Тумблер режима: вкл — поллинг раз в минуту, выкл — сброс (тревоги нет). */
    fun setEnabled(on: Boolean) {
        // Cancelling first keeps at most one polling loop running.
        job?.cancel(); job = null
        if (!on) { _state.value = AlertState(); NavHub.setAlertMode(false); return }
        job = scope.launch {
            // poll catches its own exceptions, so a failed request never ends the loop.
            while (isActive) { poll(); delay(60_000) }
        }
    }
}
