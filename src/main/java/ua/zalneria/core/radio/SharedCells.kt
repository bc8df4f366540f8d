package ua.zalneria.core.radio

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.model.RadioKind
import java.util.Collections
import java.util.Locale
import java.util.Random
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Eligibility, row format, parsing and batching of the cell locations
 * shared between installs.
 */
object SharedCells {
    private const val LAT_MIN = 44.0; private const val LAT_MAX = 52.5
    private const val LON_MIN = 22.0; private const val LON_MAX = 40.3
    /** Largest spread a shareable cell may have. */
    const val MAX_SPREAD_M = 3_000.0
    /** Least distance that counts as a conflict, see [conflicts]. */
    const val CONFLICT_MIN_M = 2_000.0
    const val MIN_N = 8
    const val MIN_VISITS = 3
    const val PERIOD_MS = 604_800_000L
    const val DAY_MS = 86_400_000L
    /** Least age of a queued row before it may go out, see [queued]. */
    const val QUEUE_DELAY_MS = 604_800_000L
    const val ROUND_DEG = 0.005
    const val BATCH_MIN = 20
    const val BATCH_MAX = 500

    // Range assumed for a received row, indexed by its spread class 1..3.
    private val CLASS_RANGE_M = doubleArrayOf(0.0, 1500.0, 4500.0, 4500.0)

    /** Share eligibility of one own-survey emitter. */
    fun eligible(
        survey: EmitterStats,
        inBuiltin: (String) -> Boolean,
    ): Boolean = survey.kind == RadioKind.CELL &&
        isUaCellKey(survey.key) &&
        survey.importedRangeM == null &&   // imported rows never qualify
        !inBuiltin(survey.key) &&
        survey.sharedN == 0 &&             // nothing received from others
        !survey.mobile &&
        // A parked cell qualifies only when more than half its fixes
        // were taken on the move.
        (!survey.parked || survey.movingN * 2 > survey.n) &&
        survey.n >= MIN_N &&
        survey.visits >= MIN_VISITS &&
        survey.spreadM <= MAX_SPREAD_M &&
        survey.meanLat in LAT_MIN..LAT_MAX &&
        survey.meanLon in LON_MIN..LON_MAX

    // The key must match one of these prefixes and carry MCC 255.
    private val CELL_PREFIX = listOf("", "", "", "")
    fun isUaCellKey(key: String): Boolean =
        CELL_PREFIX.any { key.startsWith(it) } && key.substringAfter(':').startsWith("255-")

    /**
     * The upload row of one cell: key, mean position rounded to the
     * 0.005° grid, spread class 1..3 and sample class 1..2.
     */
    fun row(survey: EmitterStats): String {
        val spreadClass = when {
            survey.spreadM <= 1_000 -> 1
            survey.spreadM <= 3_000 -> 2
            else -> 3
        }
        val sampleClass = if (survey.n <= 20) 1 else 2
        return listOf(
            survey.key,
            fmt(round(survey.meanLat)),
            fmt(round(survey.meanLon)),
            spreadClass.toString(),
            sampleClass.toString(),
        ).joinToString("\t")
    }

    /**
     * Reads one shared row back into stats; null for comments, malformed
     * or out-of-area rows and for cells [inBuiltin] already covers.
     */
    fun parse(line: String, inBuiltin: (String) -> Boolean = { false }): EmitterStats? {
        if (line.isBlank() || line.startsWith("#")) return null
        val f = line.trim().split('\t')
        if (f.size < 5 || !isUaCellKey(f[0]) || inBuiltin(f[0])) return null
        val lat = f[1].toDoubleOrNull() ?: return null
        val lon = f[2].toDoubleOrNull() ?: return null
        if (lat !in LAT_MIN..LAT_MAX || lon !in LON_MIN..LON_MAX) return null
        val spreadClass = f[3].toIntOrNull()?.takeIf { it in 1..3 } ?: return null
        val sampleClass = f[4].toIntOrNull()?.takeIf { it in 1..2 } ?: return null
        val n = if (sampleClass == 2) 20 else 8
        val range = CLASS_RANGE_M[spreadClass]
        return EmitterStats(
            f[0],
            RadioKind.CELL,
            n,
            n.toDouble(),
            lat,
            lon,
            range * range * n,
            0L,
            0L,
            sharedN = n,
        )
    }

    /**
     * True when our own sightings (at least [MIN_VISITS] of them) put the
     * cell more than max(2 km, 2·spread) from the shared centroid.
     */
    fun conflicts(
        survey: EmitterStats,
        shared: EmitterStats,
    ): Boolean {
        if (survey.ownN < MIN_VISITS) return false
        return Geo.distance(survey.center, shared.center) >
            max(CONFLICT_MIN_M, 2 * shared.spreadM)
    }

    /** A cell known only from shared rows. */
    fun sharedOnly(survey: EmitterStats): Boolean =
        survey.kind == RadioKind.CELL &&
            survey.importedRangeM == null &&
            survey.sharedN > 0 &&
            survey.ownN < 3

    /**
     * Removes shared-only cells lying farther than
     * max(spread, imported range) + their own spread from every other
     * cell in [known].
     */
    fun <T> dropUnanchored(known: MutableList<Pair<T, EmitterStats>>) {
        if (known.none { sharedOnly(it.second) }) return
        val anchored = known.filter { !sharedOnly(it.second) }.map { it.second }
        known.removeAll { (_, loaded) ->
            sharedOnly(loaded) && anchored.none {
                Geo.distance(it.center, loaded.center) <=
                    max(it.spreadM, it.importedRangeM ?: 0.0) + loaded.spreadM
            }
        }
    }

    /** Uniform in [nowMs + 7 d, nowMs + 14 d). */
    fun nextUploadAt(nowMs: Long, rnd: Random): Long =
        nowMs + PERIOD_MS +
            (rnd.nextDouble() * PERIOD_MS).toLong()

    /** A row queued at [queuedAt] may go out once [QUEUE_DELAY_MS] have passed by [nowMs]. */
    fun queued(queuedAt: Long, nowMs: Long): Boolean =
        queuedAt > 0L && nowMs - queuedAt >= QUEUE_DELAY_MS

    fun round(v: Double): Double = (v / ROUND_DEG).roundToInt() * ROUND_DEG

    private fun fmt(v: Double): String = "".format(Locale.ROOT, v)

    /**
     * Up to [BATCH_MAX] rows picked at random among those whose key is not
     * in [sent], one per key; null when fewer than [BATCH_MIN] remain.
     */
    fun batch(rows: List<Pair<String, String>>, sent: Set<String>, rnd: Random): List<String>? {
        val fresh = rows.filter { it.first !in sent }.distinctBy { it.first }.toMutableList()
        if (fresh.size < BATCH_MIN) return null
        Collections.shuffle(fresh, rnd)
        return fresh.take(BATCH_MAX).map { it.second }
    }
}
