package ua.zalneria.core.search

/** Ukrainian Cyrillic to Latin, by the official transliteration of 2010. */
object Translit {

    private val MAP = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "h", 'ґ' to "g", 'д' to "d", 'е' to "e",
        'є' to "ie", 'ж' to "zh", 'з' to "z", 'и' to "y", 'і' to "i", 'ї' to "i", 'й' to "i",
        'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r",
        'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch",
        'ш' to "sh", 'щ' to "shch", 'ь' to "", 'ю' to "iu", 'я' to "ia", 'ё' to "io", 'ы' to "y",
        'э' to "e", 'ъ' to "", '\'' to "", '’' to "", 'ʼ' to "",
    )

    /** At the start of a word these letters take a leading y. */
    private val INITIAL = mapOf('є' to "ye", 'ї' to "yi", 'й' to "y", 'ю' to "yu", 'я' to "ya", 'ё' to "yo")

    fun toLatin(text: String): String {
        val sb = StringBuilder()
        for ((i, c) in text.withIndex()) {
            val low = c.lowercaseChar()
            val start = i == 0 || !text[i - 1].isLetter() &&
                !(text[i - 1] in "'’ʼ" && i > 1 && text[i - 2].isLetter())
            // "зг" is written zgh, so that it doesn't read as "ж"
            val lat = if (low == 'г' && i > 0 && text[i - 1].lowercaseChar() == 'з') "gh"
                else (if (start) INITIAL[low] else null) ?: MAP[low] ?: c.toString()
            // Capitals keep their case on the first Latin letter: "Щ" gives "Shch".
            sb.append(if (c.isUpperCase() && lat.isNotEmpty()) lat[0].uppercaseChar() + lat.substring(1) else lat)
        }
        return sb.toString()
    }
}
