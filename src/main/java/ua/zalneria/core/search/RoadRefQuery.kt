package ua.zalneria.core.search

/** A query made only of road numbers: one or two canonical refs ("М-06", "Е-50", "Т-05-21"),
 *  plus ignored kilometre tokens ("12 км", "км5"). */
data class RoadRefQuery(val refs: List<String>, val ignored: List<String>) {

    companion object {
        // Latin letters that look like road prefixes map to their Cyrillic twins
        private val LAT_LOOK = mapOf(
            'm' to '\u043c', 'h' to '\u043d', 'p' to '\u0440', 't' to '\u0442', 'e' to '\u0435')
        private val LEAD = setOf("траса", "трасса", "трасу", "трасі", "дорога", "дорогу",
            "дорозі", "автодорога", "шосе", "шоссе", "road", "highway", "перетин", "перехрестя",
            "пересечение", "перекресток", "перекрёсток", "розвилка", "развилка")
        /**
         * Joiners between two refs are skipped like the road words.
         */
        private val JOIN = setOf("\u0456", "\u0439", "\u0442\u0430", "\u0438", "x", "\u0445", "\u00d7", "/", "-", "&",
            "and", "\u0437", "\u0441")

        /**
         * One to four digits with an optional single decimal after a dot or comma, as in "12,5".
         */
        private val KM = Regex("^\\d{1,4}([.,]\\d)?\$")
        /**
         * Matches the whole token: road letter, one to three digits, then an optional two-digit
         * tail, with optional hyphens.
         */
        private val ONE = Regex("^([\u043c\u043d\u0440\u0442\u0435])-?(\\d{1,3})(?:-?(\\d{2}))?\$")

        /** Canonical ref of one token ("m06" → "М-06", "e5" → "Е-05", "т0521" → "Т-05-21"), or null. */
        fun canon(token: String): String? {
            val joined = token.lowercase().map { LAT_LOOK[it] ?: it }.joinToString("")
            // Backtracking splits "т0521" into 05 and 21, because the tail needs exactly two
            // digits.
            val m = ONE.find(joined) ?: return null
            val pfx = m.groupValues[1]
            var num = m.groupValues[2]
            var dec = m.groupValues[3]
            if (pfx == "\u0442") {
                // the official Т-XX-XX: exactly two plus two digits
                if (dec.length != 0 || num.length != 2) {
                    if (dec.length == 0) {
                        if (num.length != 4) return null
                        dec = num.substring(2)
                        num = num.substring(0, 2)
                    }
                    // Only the two-plus-two form passes, so "т-05-21" becomes "Т-05-21".
                    if ((num.length != 3 || dec.length != 0) && num.length == 2 && dec.length == 2)
                        return "\u0422-$num-$dec"
                }
            } else if (dec.isEmpty()) {
                // E-roads take one to three digits; other letters need exactly two digits and no
                // tail.
                if (pfx == "\u0435") {
                    val e = num.toIntOrNull()
                    // below 100 the number is zero-padded to two digits
                    if (e != null) return if (e < 100) "\u0415-${"%02d".format(e)}" else "\u0415-$e"
                } else if (num.length == 2) {
                    return pfx.uppercase() + "-" + num
                }
            }
            return null
        }

        fun parse(query: String): RoadRefQuery? {
            // Commas and semicolons count as spaces, except a comma between two digits.
            val parts = query.trim().lowercase()
                .replace(Regex("(?:;|(?<!\\d),|,(?!\\d))+"), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
            // a lone road letter followed by a token starting with a digit is glued to it ("м 03" → "м03")
            val merged = mutableListOf<String>()
            var i = 0
            while (i < parts.size) {
                // Latin look-alike letters are glued too, so "m 06" becomes "m06".
                if (parts[i].length == 1 && "\u043c\u043d\u0440\u0442\u0435mhpte".contains(parts[i][0])
                    && i + 1 < parts.size && parts[i + 1].firstOrNull()?.isDigit() == true) {
                    merged += parts[i] + parts[i + 1]; i += 2
                } else { merged += parts[i]; i++ }
            }
            val refs = mutableListOf<String>()
            val ignored = mutableListOf<String>()
            for ((idx, p) in merged.withIndex()) {
                val ref = canon(p)
                if (ref != null) { refs += ref; continue }
                // road words and joiners are skipped, kilometre marks are kept aside, anything else fails
                if (p !in LEAD && p !in JOIN) {
                    when {
                        // "км" alone or with a number attached, as in "км5" or "км12,5", is kept
                        // aside.
                        p == "км" || (p.startsWith("км") && KM.matches(
                            p.removePrefix("км"))) -> ignored += p
                        // A bare number counts as kilometres only next to a separate "км" token,
                        // as in "12 км".
                        KM.matches(p) &&
                            (merged.getOrNull(idx + 1) == "км" || merged.getOrNull(idx - 1) == "км") -> ignored += p
                        else -> return null
                    }
                }
            }
            // Refs are counted before duplicates are dropped, so three "м06" fail while two give
            // one ref.
            if (refs.isEmpty() || refs.size > 2) return null
            // Refs keep the order in which they first appear.
            return RoadRefQuery(refs.distinct(), ignored)
        }
    }
}
