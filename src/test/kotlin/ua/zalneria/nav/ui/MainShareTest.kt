/*
 * Covers the two ways a shared map link becomes search text. One test shares a short link and lets
 * a mock server answer its code with a redirect to a search link. It then expects the search field
 * to hold the place from that link's percent-encoded path. The other test checks mapUrlQuery on
 * links that carry the place in their query string.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.engine.LinkResolver

@Config(application = NavApp::class)
class MainShareTest : ScreenTest() {
    @Test fun aSharedShortLinkIsResolvedAndSearched() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val server = MockWebServer().apply { start() }
        LinkResolver.shortLinkServer = server.url("/").toString()
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://www.google.com/maps/search/%D0%A5%D1%80%D0%B5%D1%89%D0%B0%D1%82%D0%B8%D0%BA"))
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://maps.app.goo.gl/AbC123")
        activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // The search overlay opens with the place the link points at.
        await { nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Хрещатик" } }
        // The short link's host was swapped for the mock server, but its code path /AbC123 must be
        // what was requested.
        check(server.takeRequest().path == "/AbC123")
        server.shutdown()
    }

    @Test fun aMapLinksQueryIsCutBeforeItIsDecoded() {
        // The query is split on & before decoding, so the encoded %26 stays inside the value and
        // each + turns into a space.
        assertEquals("Cafe & Bar", mapUrlQuery("https://www.google.com/maps/search/?api=1&query=Cafe+%26+Bar"))
        // %2B becomes a plus only after the literal + characters have turned into spaces, so the
        // plus code keeps its +.
        assertEquals("8GC2+QX Kyiv", mapUrlQuery("https://www.google.com/maps/search/?api=1&query=8GC2%2BQX+Kyiv"))
    }
}
