/*
 * Looks up stored statistics for one radio scan's emitters, refines them from the latest GNSS fix
 * when it passes strict checks, then estimates and submits a position. The map built from the
 * database is shared: learning overwrites and persists its entries, and the positioner reads
 * through it, so freshly learned stats feed the same scan's estimate.
 */
package ua.zalneria.nav.engine

import kotlinx.coroutines.flow.update
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterLearning
import ua.zalneria.core.radio.EmitterStats
import ua.zalneria.core.radio.RadioObservation
import ua.zalneria.core.radio.RadioPositioner
import ua.zalneria.nav.data.EmitterEntity

internal class RadioScanTask(
  private val obs: List<RadioObservation>,
  private val t: Long,
  private val kind: RadioKind,
) {
    suspend operator fun invoke() {
        val dao = NavHub.db.emitters()
        // known emitters for the observed keys (distinct, at most 900 per query)
        val byKey = dao.byKeys(obs.map { it.key }.distinct().take(900))
            .associate { it.key to it.toStats() }
            .toMutableMap()

        // learn only from a fresh, accurate and trusted GNSS fix inside the integrity region
        val cur = NavHub._state.value; val gps = NavHub.lastGnss
        // Example: a scan at t=10_000 with gps.t=11_500 gives -1_500, inside the window;
        // gps.t=12_500 gives -2_500, and learning is skipped.
        val clean = NavHub.learningAllowed(t, gps) && NavHub.settings.value.learnRadio &&
                cur?.integrity?.state == GnssIntegrity.TRUSTED &&
                gps != null && t - gps.t in -2_000L..2_000L && gps.accuracyM <= 25.0 &&
                NavHub.engine.integrity.inRegion(gps.pos)
        if (clean) {
            // update stats anchored to KNOWN position (wall-clock for staleness)
            val now = System.currentTimeMillis()
            val upd = ArrayList<EmitterStats>()
            for (o in obs) {
                val st = EmitterLearning.update(
                    byKey[o.key], o, gps!!.pos, gps.accuracyM, t, now, gps.speedMps
                )
                // Storing back means a key repeated in obs builds on its previous update.
                byKey[o.key] = st
                upd.add(st)
            }
            dao.upsert(upd.map { st -> EmitterEntity.of(st) })
        }
        val fix = RadioPositioner.estimate(t, kind, obs) { key -> byKey[key] }
        // Counts stored keys that were found plus any learned during this scan.
        val known = byKey.size
        NavHub._diag.update { d ->
            val lastRadioFix = if (fix != null) d.lastRadioFix + (kind to fix) else d.lastRadioFix
            when (kind) {
                RadioKind.CELL -> d.copy(cellsKnown = known, lastRadioFix = lastRadioFix)
                RadioKind.WIFI -> d.copy(wifiKnown = known, lastRadioFix = lastRadioFix)
                RadioKind.BLE -> d.copy(bleKnown = known, lastRadioFix = lastRadioFix)
                // NETWORK leaves diagnostics unchanged, though its fix is still submitted below.
                RadioKind.NETWORK -> d
            }
        }
        if (fix != null) {
            NavHub.submit(fix)
        }
    }
}
