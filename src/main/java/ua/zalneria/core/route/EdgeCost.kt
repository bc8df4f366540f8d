package ua.zalneria.core.route

import kotlin.math.max

/**
 * Модель швидкості ребра: швидкість (км/год) за класом дороги, обмеженням і прапорцями
 * ребра та час проходу ребра в децисекундах.
 */
object EdgeCost {
    const val RULES_OLD = 1
    const val RULES_CURRENT = 2
    /**
     * Same value as RULES_CURRENT. Versions at or above it turn on the trunk-110 and
     * unsigned-secondary rules.
     */
    const val RULES_SPEEDS_2 = 2
    /** Додатковий час на світлофор (дс), враховується лише для авто. */
    const val SIGNAL_DS = 150

    const val TRUNK_110_FACTOR_2 = 0.95
    // Швидкість на secondary без явного обмеження (RULES_SPEEDS_2).
    const val SECONDARY_NO_SIGN_KMH_2 = 52.0
    /** Швидкість для ребра з малим обмеженням і прапорцем 0x4000. */
    const val SLOW_TAG_KMH = 30.0
    const val SLOW_TAG_MIN_M = 1000.0
    const val SLOW_TAG_BELOW = 20

    /** Швидкість велосипеда за класом дороги; прапорець 0x800 підвищує, 0x100 знижує швидкість. */
    private fun bikeKmh(rc: RoadClass, flags: Int): Double {
        val bikeLane = (flags and RoadGraph.W_BIKE_LANE) != 0
        return (when (rc) {
            RoadClass.TRUNK, RoadClass.TRUNK_LINK, RoadClass.MOTORWAY_LINK -> if (bikeLane) 15.0 else 7.0
            RoadClass.PRIMARY, RoadClass.PRIMARY_LINK -> if (bikeLane) 16.0 else 10.0
            RoadClass.SECONDARY, RoadClass.SECONDARY_LINK -> if (bikeLane) 17.0 else 12.0
            RoadClass.TERTIARY, RoadClass.TERTIARY_LINK -> if (bikeLane) 17.0 else 14.0
            RoadClass.CYCLEWAY -> 18.0
            RoadClass.PATH, RoadClass.TRACK, RoadClass.BRIDLEWAY -> if (bikeLane) 17.0 else 13.0
            RoadClass.FOOTWAY, RoadClass.PEDESTRIAN -> if (bikeLane) 15.0 else 10.0
            RoadClass.STEPS -> 3.0
            else -> if (bikeLane) 17.0 else 15.0
        }) * (if ((flags and RoadGraph.W_UNPAVED) != 0) 0.6 else 1.0)
    }

    /** Швидкість ребра (км/год) з таблиці класу дороги та обмеження [cc]. */
    fun kmh(rc: RoadClass, cc: Int, vclass: Int, flags: Int = 0,
            rulesSpeedsVersion: Int = 1): Double {
        if (vclass == 2) {
            return if (rc == RoadClass.STEPS) 2.5 else 5.0      // пішохід
        }
        if (vclass == 3) return bikeKmh(rc, flags)              // велосипед
        val t = rc.defaultKmh.toDouble()
        // The floor keeps the speed positive, so timeDs never divides by zero.
        var k = if (t < 5.0) 5.0 else t   // нижня межа 5 км/год
        if (cc in 1 until SLOW_TAG_BELOW && (flags and RoadGraph.W_SLOW_TAG) != 0) {
            k = SLOW_TAG_KMH
        } else if (rulesSpeedsVersion >= RULES_SPEEDS_2 && cc == 110 &&
            rc == RoadClass.TRUNK) {
            // A 110 sign on a trunk gives 104.5 rather than 99, still capped at 1.4 times the
            // class speed.
            k = minOf(cc * TRUNK_110_FACTOR_2, k * 1.4)
        } else if (cc > 0)
            // Example: a 50 sign on a 30 km/h class gives min(45, 42) = 42.
            k = minOf(cc * 0.9, k * 1.4)                        // явне обмеження
        else if (rulesSpeedsVersion >= RULES_SPEEDS_2 && rc == RoadClass.SECONDARY)
            k = SECONDARY_NO_SIGN_KMH_2
        // This runs after every other rule, so 80 becomes 30 and 40 becomes 20.
        if ((flags and RoadGraph.W_UNPAVED) != 0) return minOf(k * 0.5, 30.0)
        return k
    }

    /** Час ребра, дс (≥1); для авто кожен світлофор [hz] додає [SIGNAL_DS]. */
    fun timeDs(rc: RoadClass, cc: Int, lenM: Double, hz: Int, vclass: Int,
               flags: Int = 0, rulesSpeedsVersion: Int = 1): Int {
        val kmh = kmh(rc, cc, vclass, flags, rulesSpeedsVersion)
        // 100 m at 36 km/h is 10 s, so 100 ds. Only vclass 1 adds signal time.
        val sec = (lenM / (kmh / 3.6) * 10).let { if (vclass == 1) it + hz * SIGNAL_DS else it }
        // The result is truncated and never 0, even for zero length.
        return max(1, sec.toInt())
    }
}
