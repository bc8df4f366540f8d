/*
 * Shows BridgesScreen with TelegramPreview pointed at a local server that returns one channel post
 * as widget HTML. The test presses refresh and waits for the digest's source time and the open
 * button to appear.
 */
package ua.zalneria.nav.ui

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import ua.zalneria.core.bridges.TelegramPreview
import ua.zalneria.nav.R

class BridgesScreenTest : ScreenTest() {
    @Test fun refreshShowsTheFeedsState() {
        val server = MockWebServer().apply { start() }
        // The trailing slash is dropped from the server's base URL.
        TelegramPreview.server = server.url("/").toString().trimEnd('/')
        server.enqueue(MockResponse().setBody("""<div class="tgme_widget_message" data-post="KyivCityOfficial/7"><div class="tgme_widget_message_text js-message_text" dir="auto">Як працюють мости Києва<br/>Міст Метро: рух відкрито</div>
           <a class="tgme_widget_message_date"><time datetime="2026-12-16T08:00:00+00:00" class="time">10:00</time></a></div>"""))
        show { BridgesScreen {} }
        click(R.string.br_refresh)
        // br_source, formatted with an empty argument and trimmed, is the text that precedes the
        // time, so any line starting with it matches.
        text { it.startsWith(activity.getString(R.string.br_source, "").trim()) } // the digest's time
        text { it == activity.getString(R.string.br_open) }
        server.shutdown()
    }
}
