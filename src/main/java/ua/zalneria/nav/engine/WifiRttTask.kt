package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.RangeObs
import ua.zalneria.core.radio.RttSolver
import ua.zalneria.core.radio.TaSample
import ua.zalneria.nav.data.TaSampleEntity
import ua.zalneria.nav.data.TowerEntity

/**
 * Wi-Fi RTT. Під час навчання (гард [NavHub.learningAllowed] і довірений GNSS-фікс) зберігаємо заміри
 * дальності з нашим GNSS-положенням і підфітовуємо положення точки доступу RttSolver-ом за [TaSample].
 * Поза навчанням дальність до вже вивченої точки доступу йде в навігацію як [RangeObs].
 */
internal class WifiRttTask(
    private val t: Long, private val key: String, private val rangeM: Double, private val sdM: Double,
) {
    suspend fun run() {
        val dao = NavHub.db.towers()
        val state = NavHub._state.value
        val gnss = NavHub.lastGnss
        // Trusted means TRUSTED integrity, a fix within 1.5 s of the measurement, and accuracy of
        // 10 m or better.
        val trustedFix = state != null &&
            state.integrity.state == ua.zalneria.core.integrity.GnssIntegrity.TRUSTED &&
            gnss != null && (t - gnss.t) in -1500..1500 && gnss.accuracyM <= 10.0
        val learning = NavHub.learningAllowed(t, gnss) && trustedFix

        // If learning is allowed but learnRadio is off, the sample is neither stored nor used.
        if (learning && NavHub.settings.value.learnRadio) {
            dao.addSample(TaSampleEntity(
                cell = key, lat = gnss!!.pos.lat, lon = gnss.pos.lon,
                rangeM = rangeM, t = t,
            ))
            val n = dao.sampleCount(key)
            // Refits at 6, 9, 12… samples, using at most the 60 latest.
            if (n >= 6 && n % 3 == 0) {
                val samples = dao.samples(key).takeLast(60).map { TaSample(LatLon(it.lat, it.lon), it.rangeM) }
                val fit = RttSolver.solve(samples) ?: return
                // Checked before putTower so the event logs only on first learn.
                val existed = dao.tower(key) != null
                dao.putTower(TowerEntity(key, fit.pos.lat, fit.pos.lon, fit.sigmaM, fit.samples))
                if (!existed) NavHub.logEvent(
                    "Wi-Fi RTT: вивчено точку доступу (замірів ${fit.samples}, нев'язка %.1f м)".format(fit.rmsM))
            }
        } else if (!learning) {
            // Інакше — дальність до вже вивченої точки доступу.
            val tower = dao.tower(key) ?: return
            val lastUse = NavHub.rttUsed[key]
            // At most one observation per access point every 5 s.
            if (lastUse == null || t - lastUse >= 5000) {
                if (rangeM < 3.0) return
                // Ефективна дальність і її СКВ (шум заміру, похибка точки доступу, запас).
                val d0 = kotlin.math.sqrt((rangeM * rangeM - 16.0).let { if (it < 0) 0.0 else it })
                val w = (30.0 / kotlin.math.max(rangeM, 4.0)).coerceAtMost(8.0)
                // E.g. sdM 1, sigma 2, range 10 (w 3): √18 ≈ 4.2 m.
                val r = kotlin.math.sqrt(
                    sdM * sdM + tower.sigmaM * tower.sigmaM + 4.0 + w * w)
                NavHub.rttUsed[key] = t
                NavHub.submit(RangeObs(t, LatLon(tower.lat, tower.lon), d0, r))
            }
        }
    }
}
