package ua.zalneria.core.group

/**
 * Per-sender acceptance gate for group messages: dedups by nonce (replay/loop
 * suppression), rejects messages whose sender's own UTC clock is skewed beyond
 * tolerance, and rate-limits use of GNSS-asserted positions per sender.
 * Caller supplies both clocks ([nowUtcMs], [nowMs]).
 */
class PeerFilter(
    private val minIntervalMs: Long = 5_000L,
    private val maxAgeS: Long = 10,
) {
    private val seen = LinkedHashMap<Long, Long>() // nonce -> nowMs when first seen
    private val lastUsed = HashMap<String, Long>()

    data class Use(val msg: GroupCodec.Msg, val ageMs: Long)
    data class Verdict(val show: Boolean, val use: Use?)

    fun check(sender: String, msg: GroupCodec.Msg, nowUtcMs: Long, nowMs: Long): Verdict {
        // Evict nonces older than 2 minutes (bounded memory).
        val it = seen.entries.iterator()
        while (it.hasNext()) if (nowMs - it.next().value > 120_000L) it.remove()
        if (seen.containsKey(msg.nonce)) return Verdict(false, null)
        // Recorded before the age check, so a rejected stale copy still blocks repeats for two
        // minutes.
        seen[msg.nonce] = nowMs

        // utcS is seconds: nowUtcMs 100_000, utcS 95 gives ageMs 5_000.
        val ageMs = nowUtcMs - msg.utcS * 1000L
        // Reject if too old or from the future (desynced sender clock -> distrust).
        if (ageMs > maxAgeS * 1000L || ageMs < -5_000L) return Verdict(false, null)

        if (!msg.gnssTrusted) return Verdict(true, null) // display-only, no position use

        val lu = lastUsed[sender]
        if (lu != null && nowMs - lu < minIntervalMs) return Verdict(true, null)
        // Stamped only on an actual use, so throttled messages don't extend the interval.
        lastUsed[sender] = nowMs
        // Slightly future timestamps (up to 5 s ahead) report age 0.
        return Verdict(true, Use(msg, ageMs.coerceAtLeast(0L)))
    }

    /** Convenience: returns the use payload (or null) for a message. */
    fun offer(sender: String, msg: GroupCodec.Msg, nowUtcMs: Long, nowMs: Long): Use? =
        check(sender, msg, nowUtcMs, nowMs).use
}
