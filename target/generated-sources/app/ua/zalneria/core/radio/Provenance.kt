package ua.zalneria.core.radio

object Provenance {
    // FNV-1a 64, 16-значний hex
    fun id(key: String): String {
        var h = -0x340d631b7bdddcdbL
        for (b in key.toByteArray()) {
            // The mask stops bytes above 127 from sign-extending into the hash.
            h = (h xor (b.toLong() and 0xFF)) * 0x100000001b3L
        }
        // toHexString drops leading zeros, and padding keeps ids at 16 chars.
        return java.lang.Long.toHexString(h).padStart(16, '0')
    }

    /** |a ∩ b| / min(|a|, |b|); 0 для порожньої множини */
    fun overlap(
        a: Set<String>,
        b: Set<String>,
    ): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.count { it in b }
        // For example, sizes 4 and 2 sharing 2 keys give 1.0.
        return inter.toDouble() / minOf(a.size, b.size)
    }
}
