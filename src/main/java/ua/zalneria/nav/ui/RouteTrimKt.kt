@file:JvmName("RouteTrimKt")

package ua.zalneria.nav.ui

import ua.zalneria.core.geo.LatLon

/**
 * Ділить полілінію [line] у точці на відстані [along] м від початку за накопиченими довжинами
 * вершин [cum]. Ліва частина закінчується точкою розрізу, права з неї починається.
 * Якщо [along] не додатна чи NaN, уся лінія йде в праву частину; якщо не менша за повну
 * довжину — у ліву.
 */
fun splitRoute(line: List<LatLon>, cum: DoubleArray, along: Double): Pair<List<LatLon>, List<LatLon>> {
    val n = line.size
    if (n < 2 || along.isNaN() || along <= 0.0) return Pair(emptyList(), line)
    // cum[n - 1] is the full length.
    if (along >= cum[n - 1]) return Pair(line, emptyList())
    // Сегмент з cum[i] ≤ along < cum[i+1].
    var i = 0
    var j = n - 1
    // Keeps cum[i] <= along < cum[j] and ends with j == i + 1.
    while (j - i > 1) {
        val m = (i + j) / 2
        if (cum[m] <= along) i = m else j = m
    }
    val d0 = cum[i]
    val d1 = cum[i + 1]
    // A zero-length segment cuts at its start.
    val t = if (d1 > d0) (along - d0) / (d1 - d0) else 0.0
    val a = line[i]
    val b = line[i + 1]
    // Linear in degrees. Example: along 150 between cum 100 and 200 gives t = 0.5, the midpoint.
    val r = LatLon(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
    val left = line.subList(0, i + 1) + r
    val right = listOf(r) + line.subList(j, n)
    return Pair(left, right)
}

/**
 * Повертає новий пробіг [newM], лише якщо він більший за [last] не більше ніж на [slackM];
 * інакше лишає [last]. Поки [last] невідомий (NaN), береться [newM] або 0.
 */
fun trimAlong(newM: Double, last: Double, slackM: Double = 50.0): Double = when {
    last.isNaN() -> if (newM.isNaN()) 0.0 else newM
    // Only forward progress up to slackM is accepted. Example: with last 100, new 140 gives 140,
    // while 160 or 90 keeps 100.
    !newM.isNaN() && newM >= last && newM - last <= slackM -> newM
    else -> last
}
