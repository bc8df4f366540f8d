package ua.zalneria.core.vision

import ua.zalneria.core.landmarks.SignMatcher

/** Accept a sign only when two different frames in the window voted for the same word. One misread frame proposes; two confirm. */
class SignVoter(
    private val windowMs: Long = 6_000L,
) {
    private val recent = ArrayDeque<Pair<Long, List<String>>>()
    private val emitted = HashMap<String, Long>()

    // Returns the newly confirmed words joined by spaces, or null if there are none.
    fun offer(now: Long, text: String): String? {
        // Words recognized in this frame.
        val words = SignMatcher.words(text).toList()

        // Entries exactly windowMs old are kept; only older ones are dropped.
        while (recent.isNotEmpty() && now - recent.first().first > windowMs) recent.removeFirst()

        // A word is confirmed by another frame in the window that also saw it.
        fun confirmedByOtherFrame(word: String): Boolean = recent.any { (_, past) ->
            past.any { SignMatcher.close(it, word) }
        }

        // This runs before the current frame is appended, so a word can never confirm itself, even
        // if it repeats within one frame.
        val keep = words.filter { confirmedByOtherFrame(it) }

        // The same word is emitted again only after 20 seconds.
        val toEmit = keep.filter { word -> emitted[word]?.let { now - it > 20_000L } ?: true }

        // Every frame is stored, even one that emits nothing, so it can confirm later frames.
        recent.addLast(now to words)
        if (toEmit.isEmpty()) return null
        for (word in toEmit) emitted[word] = now
        return toEmit.joinToString(" ")
    }
}
