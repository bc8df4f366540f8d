/*
 * Handles one timing-advance range to a cell. Without a fresh, trusted GNSS fix accurate to 20 m,
 * a stored tower position becomes a range observation. With such a fix and learning enabled, the
 * GNSS position and range are saved as a sample, and the tower position is periodically re-solved
 * from all samples.
 */
package ua.zalneria.nav.engine

import kotlin.math.sqrt
import kotlinx.coroutines.flow.update
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.model.RangeObs
import ua.zalneria.core.radio.TaSample
import ua.zalneria.core.radio.TowerSolver
import ua.zalneria.nav.data.TaSampleEntity
import ua.zalneria.nav.data.TowerEntity

internal class TimingAdvanceTask(
  private val t: Long,
  private val cell: String,
  private val rangeM: Double,
) {
    suspend operator fun invoke() {
        val dao = NavHub.db.towers()
        val cur = NavHub._state.value; val gps = NavHub.lastGnss
        val self = NavHub.learningAllowed(t, gps)
                && cur?.integrity?.state == GnssIntegrity.TRUSTED
                && gps != null && t - gps.t in -2_000L..2_000L && gps.accuracyM <= 20.0
        if (!self) {
            // use the learned tower position as an anchor, if any
            val tw = dao.tower(cell) ?: return
            // Uncertainties add in quadrature: sigmaM=100 gives sqrt(10000+510.76+3600) ≈ 118.8 m.
            NavHub.submit(RangeObs(t, LatLon(tw.lat, tw.lon), rangeM, sqrt(tw.sigmaM * tw.sigmaM + 22.6 * 22.6 + 3600.0)))
        } else if (NavHub.settings.value.learnRadio) {
            // accumulate a cell-range sample; solve the tower position
            dao.addSample(
                TaSampleEntity(cell = cell, lat = gps!!.pos.lat, lon = gps.pos.lon,
                    rangeM = rangeM, t = t)
            )
            val n = dao.sampleCount(cell)
            // Solves at 10, 15, 20… samples; counts of 8 and 9 pass the first check but not the
            // second.
            if (n >= 8 && n % 5 == 0) {
                val s = dao.samples(cell).map { e -> TaSample(LatLon(e.lat, e.lon), e.rangeM) }
                // A null solution leaves any stored tower unchanged.
                TowerSolver.solve(s)?.let { TowerEntity(
                    cell = cell,
                    lat = it.pos.lat,
                    lon = it.pos.lon,
                    sigmaM = it.sigmaM,
                    samples = it.samples) }?.let {
                    dao.putTower(it)
                    NavHub.refreshDbCounts()
                }
            }
        }
        NavHub._diag.update { it.copy(lastTa = rangeM) }
    }
}
