/*
 * Checks that TelegramPreview.posts turns each widget message block, in page order, into a Post
 * with its id and t.me link from data-post.
 */
package ua.zalneria.core.bridges

import org.junit.Assert.assertEquals
import org.junit.Test

class TelegramPreviewTest {
    @Test fun postsKeepIdLinkTimeAndPlainText() {
        val html = """<div class="tgme_widget_message" data-post="ch/41"><div class="tgme_widget_message_photo"></div>
            <a class="tgme_widget_message_date"><time datetime="bad" class="time"></time></a></div>
            <div class="tgme_widget_message" data-post="ch/42"><div class="tgme_widget_message_text js-message_text" dir="auto">Міст <b>Метро</b>:<br/>рух &quot;закрито&quot; &amp; &#1110;&#x2019;</div>
            <time datetime="2026-12-16T10:15:00+02:00" class="time">10:15</time></div>"""
        // An unparsable datetime gives null time and a photo-only post gets empty text; tags are
        // dropped, br becomes a newline, and entities are decoded.
        assertEquals(listOf(
            TelegramPreview.Post(41, "https://t.me/ch/41", null, ""),
            TelegramPreview.Post(42, "https://t.me/ch/42", 1_797_408_900_000L, "Міст Метро:\nрух \"закрито\" & і’"),
        ), TelegramPreview.posts(html))
    }
}
