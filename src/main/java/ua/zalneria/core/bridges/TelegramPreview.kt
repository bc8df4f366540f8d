package ua.zalneria.core.bridges

import java.time.OffsetDateTime

/** Reads the posts of a public channel's web preview page (t.me/s/<channel>). */
object TelegramPreview {
    /** The preview server; a run or test points it elsewhere with -Dzalneria.telegram.url. */
    @Volatile var server: String = System.getProperty("zalneria.telegram.url") ?: "https://t.me"

    data class Post(val id: Long, val url: String, val epochMs: Long?, val text: String)

    private val POST = Regex("data-post=\"([^\"/]+)/(\\d+)\"")
    private val TEXT = Regex("class=\"tgme_widget_message_text[^\"]*\"[^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
    private val TIME = Regex("<time[^>]*datetime=\"([^\"]+)\"")

    /** The page's posts in page order (oldest first); a post without text has "". */
    fun posts(html: String): List<Post> {
        val heads = POST.findAll(html).toList()
        return heads.mapIndexed { i, m ->
            // Each post's markup runs up to the next post's data-post attribute.
            val body = html.substring(m.range.last + 1, heads.getOrNull(i + 1)?.range?.first ?: html.length)
            val time = TIME.find(body)?.groupValues?.get(1)
            Post(
                m.groupValues[2].toLong(), "https://t.me/${m.groupValues[1]}/${m.groupValues[2]}",
                time?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                TEXT.find(body)?.groupValues?.get(1)?.let(::plain) ?: "",
            )
        }
    }

    /** Markup to plain text: line breaks kept, tags dropped, entities decoded. */
    private fun plain(s: String): String =
        s.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n").replace(Regex("<[^>]+>"), "")
            .replace(Regex("&(#\\d+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);")) { m ->
                when (val e = m.groupValues[1]) {
                    "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "nbsp" -> "\u00a0"
                    else -> String(Character.toChars(
                        if (e[1] == 'x') e.substring(2).toInt(16) else e.substring(1).toInt()))
                }
            }.trim()
}
