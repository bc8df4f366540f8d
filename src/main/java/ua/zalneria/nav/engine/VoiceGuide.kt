package ua.zalneria.nav.engine

/** Silent gap between joined clips (ms). */
private const val JOIN_GAP_MS = 40
/** Length of the fade-in/fade-out at each clip's edges (ms). */
private const val JOIN_FADE_MS = 5

/**
 * Join PCM clips with a short silent gap ([JOIN_GAP_MS]) between them. Each clip
 * gets a brief fade-in and fade-out ([JOIN_FADE_MS]) so its edges start and end
 * at zero.
 */
fun joinPcm(parts: List<ShortArray>, sampleRate: Int): ShortArray {
    // Without this early return, parts.size - 1 would make the gap total negative.
    if (parts.isEmpty()) return ShortArray(0)
    val gap = (sampleRate * JOIN_GAP_MS) / 1000
    val fade = (sampleRate * JOIN_FADE_MS) / 1000
    // One gap per junction and none after the last clip. At 16000 Hz the gap is 640 samples and
    // the fade 80.
    val out = ShortArray(parts.sumOf { it.size } + gap * (parts.size - 1))
    var pos = 0
    parts.forEachIndexed { index, part ->
        for (k in part.indices) {
            // attack/decay envelope: avoids a DC step at the clip's edges
            val env = minOf(1.0, minOf(k.toDouble() / fade, (part.lastIndex - k) / fade.toDouble()))
            // env never exceeds 1, so the scaled sample stays within Short range.
            out[pos + k] = (part[k] * env).toInt().toShort()
        }
        // No gap after the last clip, so pos ends exactly at out.size.
        pos += part.size + if (index < parts.lastIndex) gap else 0
    }
    return out
}

/**
 * Download order for the phrase pack: keys starting with "m_" or "d_" first,
 * all other keys after them. The sort is stable, so the order within each group
 * is kept.
 */
fun prefetchOrder(keys: Set<String>): List<String> =
    keys.sortedWith(compareBy { !(it.startsWith("m_") || it.startsWith("d_")) })

/**
 * Cut leading/trailing samples below [threshold] from a phrase clip, keeping a
 * 10 ms margin on each side.
 */
fun trimSilence(samples: ShortArray, sampleRate: Int, threshold: Int = 330): ShortArray {
    var first = 0
    while (first < samples.size && Math.abs(samples[first].toInt()) < threshold) first++
    var last = samples.lastIndex
    // A clip with no sample at or above threshold, or with only one, comes back empty.
    while (last > first && Math.abs(samples[last].toInt()) < threshold) last--
    if (first >= last) return ShortArray(0)
    val pad = sampleRate / 100 // 10 ms
    val from = (first - pad).coerceAtLeast(0)
    // The +1 is there because copyOfRange excludes its end index.
    val to = (last + pad + 1).coerceAtMost(samples.size)
    return samples.copyOfRange(from, to)
}

/**
 * Is a voice usable for [want] ("uk"/"ru"/...)? The voice's ISO3 code is
 * accepted too ("uk" -> "ukr", "ru" -> "rus").
 */
fun voiceUsable(
    want: String, language: String, iso3: String, muted: Boolean, disabled: Boolean,
): Boolean {
    val w3 = when (want) { "uk" -> "ukr"; "ru" -> "rus"; else -> want }
    return (language == want || iso3 == w3) && !muted && !disabled
}
