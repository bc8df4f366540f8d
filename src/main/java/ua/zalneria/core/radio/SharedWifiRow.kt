/*
 * Turns one tab-separated shared Wi-Fi line into stats, returning null for comment lines and for
 * lines with fewer than nine fields.
 */
package ua.zalneria.core.radio

import ua.zalneria.core.model.RadioKind

object SharedWifiRow {

    /** One shared Wi-Fi row, or null for comments and malformed rows. */
    fun parse(line: String): EmitterStats? {
        if (line.startsWith("#")) return null
        val f = line.split('\t')
        if (f.size < 9) return null
        // A field that fails to parse as a number throws inside runCatching, so the whole row
        // yields null instead of an exception.
        return runCatching {
            val n = f[2].toInt()
            EmitterStats(
                f[0],
                RadioKind.WIFI,
                n,
                f[3].toDouble(),
                f[4].toDouble(),
                f[5].toDouble(),
                f[6].toDouble(),
                f[7].toLong(),
                f[8].toLong(),
                sharedN = n,
            )
        }.getOrNull()
    }
}
