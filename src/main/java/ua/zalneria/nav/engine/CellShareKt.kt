@file:JvmName("CellShareKt")

package ua.zalneria.nav.engine

import java.util.Random

/** [base] plus 24h plus a random 0..24h. */
fun retryAfterLimit(base: Long, rnd: Random): Long =
  base + 24L * 3_600_000L + (rnd.nextDouble() * 24 * 3_600_000L).toLong()
