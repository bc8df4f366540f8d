package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.radio.RttSolver
import ua.zalneria.core.radio.TaSample
import ua.zalneria.core.radio.TowerSolver
import ua.zalneria.nav.data.TowerEntity

/** Unlearns what was learned in the last 10 minutes: range samples from that
 *  window are deleted, every tower learned in it is removed and, where the
 *  remaining samples still give an estimate, recomputed and stored again. */
internal suspend fun revokeRecentLearning(now: Long) {
    val d = NavHub.db.towers()
    // A ten-minute window in ms; e.g. now = 1,000,000 gives learnedSince = 400,000.
    val learnedSince = now - 10 * 60_000L
    // Read before the delete below, so this query still sees the window's data.
    val learnedCells = d.cellsLearnedBetween(learnedSince, now)
    val dropped = d.deleteSamplesBetween(learnedSince, now)
    for (k in learnedCells) {
        // Deleted before re-solving; if no estimate comes back, the tower stays removed.
        d.deleteTower(k)
        val samples = d.samples(k)
        val raw = samples.map { TaSample(LatLon(it.lat, it.lon), it.rangeM) }
        val est = if (k.startsWith("RTT:"))
             // The RTT solver gets only the last 60 measurements.
            RttSolver.solve(raw.takeLast(60))
        else
            TowerSolver.solve(raw)

        if (est != null) {
            d.putTower( TowerEntity(k, est.pos.lat, est.pos.lon, est.sigmaM, est.samples), )
        }
    }
    // Logged only when samples were dropped; counts are refreshed either way.
    if (dropped > 0) NavHub.logEvent( "підміна GNSS: відкликано $dropped замірів дальності за 10 хв, перераховано опор ${learnedCells.size}", )
    NavHub.refreshDbCounts()
}
