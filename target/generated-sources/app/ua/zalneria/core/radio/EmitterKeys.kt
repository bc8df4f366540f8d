package ua.zalneria.core.radio

/**
 * Builds the stable keys under which radio emitters are recorded, and classifies SSIDs and BSSIDs.
 */
object EmitterKeys {
    /**
     * Lowercased so the same BSSID reported in either case maps to one key.
     */
    fun wifi(bssid: String) = "W:${bssid.lowercase()}"

    fun gsm(mcc: String, mnc: String, lac: Int, cid: Int) = "GSM:$mcc-$mnc-$lac-$cid"
    fun wcdma(mcc: String, mnc: String, lac: Int, cid: Int) = "UMTS:$mcc-$mnc-$lac-$cid"
    fun lte(mcc: String, mnc: String, tac: Int, ci: Long) = "LTE:$mcc-$mnc-$tac-$ci"
    fun nr(mcc: String, mnc: String, tac: Int, nci: Long) = "NR:$mcc-$mnc-$tac-$nci"

    /** Key for an iBeacon: UUID, major and minor. */
    fun ibeacon(uuid: String, major: Int, minor: Int) =
        "B:ib:${uuid.lowercase()}-$major-$minor"

    /** Key for an Eddystone beacon: namespace and instance. */
    fun eddystone(namespace: String, instance: String) =
        "B:ed:${namespace.lowercase()}-${instance.lowercase()}"

    /** A parked emitter counts as a single visit; otherwise its recorded [EmitterStats.visits]. */
    fun shareableVisits(stats: EmitterStats): Int = if (stats.parked) 1 else stats.visits

    /** True when an SSID looks like a phone, tablet or vehicle hotspot. */
    fun looksMobileSsid(ssid: String?): Boolean {
        // A null SSID is never mobile; a match anywhere in the name counts, ignoring case.
        return ssid != null && mobileSsid.containsMatchIn(ssid)
    }

    /**
     * True when a network has published its own opt-out, by ending its SSID in `_nomap` or `_optout`.
     * Surrounding whitespace and quotes are ignored.
     */
    fun optedOut(ssid: String?): Boolean {
        if (ssid == null) return false
        // Quotes are removed only after trimming and only as a matched pair, so a quoted
        // "cafe_nomap" still counts.
        return optOutSsid.containsMatchIn(ssid.trim().removeSurrounding("\"", "\""))
    }

    /** True when the locally-administered bit is set, or when the first octet cannot be parsed. */
    fun isLocallyAdministered(bssid: String): Boolean {
        // Only the first two characters are read as the first octet: "02:.." has the bit set,
        // "00:.." does not.
        val first = bssid.take(2).toIntOrNull(16) ?: return true
        return first and 0x02 != 0
    }

    private val mobileSsid =
        Regex("(?i)(iphone|android|galaxy|redmi|xiaomi|huawei|pixel|direct-|hotspot|mifi|car|auto|автобус|wagon|train|поїзд|uz_)")

    // Anchored at the end of the SSID, so a name that merely contains the word is not excluded.
    private val optOutSsid = Regex("(?i)(_nomap|_optout)$")
}
