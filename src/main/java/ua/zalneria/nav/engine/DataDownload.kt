/*
 * Estimates, in whole megabytes, how much space the old files take, using a fixed fallback when
 * any size is unknown.
 */
package ua.zalneria.nav.engine

/** Розмір старих даних (МБ), коли його не вдалося порахувати. */
const val OLD_DATA_FALLBACK_MB = 700

/** Сумарний розмір [files] за [sizeMap] у МБ, з округленням. */
fun oldDataMb(sizeMap: Map<String, Long>?, files: List<String>): Int {
    if (sizeMap == null || files.any { it !in sizeMap }) return OLD_DATA_FALLBACK_MB // не змерилось
    // The sum gets half a MiB added before shr 20, so it rounds to the nearest MB: 1,572,864 bytes
    // gives 2.
    return (files.sumOf { sizeMap.getValue(it) } + 512 * 1024L shr 20).toInt()
}
