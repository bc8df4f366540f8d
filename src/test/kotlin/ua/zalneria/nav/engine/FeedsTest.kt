/*
 * Each test first sets up NavHub with the on-disk AppDb and Prefs and starts a fresh
 * MockWebServer. The feed object under test (air alerts, the bridge feed through
 * TelegramPreview.server, the update check or the short-link resolver) is pointed at that server
 * before it fetches. Results appear asynchronously on the objects' state flows, so the tests read
 * them through Hub.await, which returns the first non-null value of its block. The voice tests use
 * Robolectric's TextToSpeech shadow, and one of them drives the planner directly with hand-built
 * inputs.
 */
package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import ua.zalneria.core.bridges.TelegramPreview
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.integrity.IntegrityReport
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.Maneuver
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.Route
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.service.Hub.await

/** Voice guidance, and the network feeds against MockWebServer: alerts, the bridge channel, the update check, short links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Responses are queued in the order the code under test will request them, and each queued
     * response answers one request.
     */
    private val server = MockWebServer()
    private val p = LatLon(50.45, 30.52)

    @Before fun setUp() {
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
        server.start()
        // BridgeFeed is pointed at the mock server's root, given without a trailing slash.
        TelegramPreview.server = server.url("/").toString().trimEnd('/')
    }

    /**
     * VoiceGuide.stop runs after every test, including those that never started the voice.
     */
    @After fun tearDown() { VoiceGuide.stop(); server.shutdown(); NavHub.db.close() }

    /**
     * Builds one channel post in the markup the feed parses: a message div whose data-post holds
     * channel/id, a text div, and a time element with an ISO datetime. The default time is one
     * hour earlier than the second post used below.
     */
    private fun post(id: Int, text: String, time: String = "2026-12-16T08:00:00+00:00") =
        """<div class="tgme_widget_message" data-post="KyivCityOfficial/$id"><div class="tgme_widget_message_text js-message_text" dir="auto">$text</div>
           <a class="tgme_widget_message_date"><time datetime="$time" class="time">10:00</time></a></div>"""

    @Test fun alertInTheUsersOblastSetsAlertModeAndItsEndClears() {
        // A fix in Lviv gives the position that the alert check matches against the one oblast in
        // the response.
        NavHub.manualFix(LatLon(49.84, 24.03), 30.0)
        await { NavHub.state.value?.pos?.takeIf { it.lat < 50 } } // Lviv, not an earlier test's state
        // Each call queues one alerts response in which that oblast's alertnow is set to on.
        fun alerts(on: Boolean) = server.enqueue(MockResponse().setBody(
            """{"states": {"Львівська область": {"alertnow": $on, "changed": "2026-12-16 10:00:00"}}}"""))
        AirAlerts.url = server.url("/alerts").toString()
        alerts(true)
        AirAlerts.setEnabled(true)
        // The poll runs in the background, so the test waits for the integrity engine's alert mode
        // instead of reading it at once.
        await { NavHub.engine.integrity.alertMode.takeIf { it } }
        assertEquals("Львівська область", AirAlerts.state.value.region)
        alerts(false)
        AirAlerts.setEnabled(true) // turning it on again polls at once
        await { (!NavHub.engine.integrity.alertMode).takeIf { it } }
        AirAlerts.setEnabled(false)
    }

    @Test fun bridgeChannelPostsShapeTheFeedAndAFailedFetchIsAnError() {
        // Post 7 carries a line break and a bridge status, and post 8 a later notice. The asserts
        // expect post 7 to be taken as the digest and post 8 as news.
        server.enqueue(MockResponse().setBody(post(7, "Як працюють мости Києва<br/>Міст Метро: рух відкрито") +
            post(8, "Рух мостом Метро обмежено до 18:00. Об'їзд Північним мостом.", "2026-12-16T09:00:00+00:00")))
        BridgeFeed.refreshNow()
        // A fetch counts as finished once fetchedMs is set and loading is cleared.
        val s = await { BridgeFeed.state.value.takeIf { it.fetchedMs != null && !it.loading } }
        assertEquals("https://t.me/KyivCityOfficial/7", s.digestUrl)
        // digestTimeMs is the post's datetime attribute converted to epoch milliseconds.
        assertEquals(OffsetDateTime.parse("2026-12-16T08:00:00+00:00").toInstant().toEpochMilli(), s.digestTimeMs)
        assertEquals(listOf("https://t.me/KyivCityOfficial/8"), s.news.map { it.url })
        server.enqueue(MockResponse().setResponseCode(500))
        BridgeFeed.refreshNow()
        // A 500 reply leaves an error text that starts with IOException and contains the status
        // code.
        assertTrue(await { BridgeFeed.state.value.error?.takeIf { "500" in it } }.startsWith("IOException"))
    }

    @Test fun aPageWithNoNewerPostGivesNoUpdate() {
        // The page has one post whose document title is an apk named for version 0.5.10, which is
        // older than the running 0.6.0-test.
        server.enqueue(MockResponse().setBody("""<div class="tgme_widget_message" data-post="ch/5">
            <div class="tgme_widget_message_document_title" dir="auto">zalneria-0.5.10.apk</div></div>"""))
        UpdateCheck.checkIfDue(ctx, "0.6.0-test", enabled = true, allowFetch = true)
        // The version found is stored under found in the update_check preferences even when it is
        // not newer, while available stays null.
        assertEquals("0.5.10", await { ctx.getSharedPreferences("update_check", 0).getString("found", null) })
        assertNull(UpdateCheck.available.value)
        // Versions compare part by part as numbers: 10 beats 9 in the middle part, although
        // "0.10.0" sorts before "0.9.9" as text.
        assertTrue(UpdateCheck.isNewer("0.10.0", "0.9.9"))
    }

    @Test fun shortLinkRedirectsEndAtTheMapUrl() {
        val map = "https://www.google.com/maps/place/X/@50.45,30.52,17z"
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/hop?x=1"))
        server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", map))
        // The resolver's requests go to the mock server, which answers first with a relative
        // redirect and then with one to the map URL.
        LinkResolver.shortLinkServer = server.url("/").toString()
        assertEquals(map, LinkResolver.resolve("https://maps.app.goo.gl/abc"))
        // The recorded paths show the short link's path kept on the mock host and the relative
        // Location resolved against it.
        assertEquals(listOf("/abc", "/hop?x=1"), List(2) { server.takeRequest().path })
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 at the first hop makes resolve return null.
        assertNull(LinkResolver.resolve("https://maps.app.goo.gl/gone"))
    }

    @Test fun mockOutputSendsTheFusedPositionAndCleanupRemovesIt() {
        // The shadow keeps no test providers: the location service records what reaches it.
        val lm = ctx.getSystemService(LocationManager::class.java)
        val calls = CopyOnWriteArrayList<Pair<String, Array<Any?>?>>()
        // Replaces LocationManager's service field with a dynamic proxy. The proxy records each
        // call's method name and arguments, then forwards the call to the real service.
        val field = LocationManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        val real = field.get(lm)
        val iface = Class.forName("android.location.ILocationManager")
        field.set(lm, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, a ->
            calls += m.name to a; m.invoke(real, *(a ?: arrayOf()))
        })
        NavHub.manualFix(p, 30.0)
        await { NavHub.guidance.value?.position?.pos }
        MockOutput.start(ctx, CoroutineScope(Dispatchers.Default))
        // Once the output is WAITING, the device clock is moved 7 s, and the test then waits for
        // the first location pushed through the recorded calls.
        await { MockOutput.state.value.takeIf { it == MockOutput.State.WAITING } }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        // Argument 1 of setTestProviderLocation is the Location. Argument 0, the provider name, is
        // the one checked as gps for the removal below.
        val loc = await { calls.firstOrNull { it.first == "setTestProviderLocation" }?.second?.get(1) as Location? }
        assertEquals(50.45, loc.latitude, 0.01)
        MockOutput.stop()
        await { MockOutput.state.value.takeIf { it == MockOutput.State.OFF } }
        // Clearing the list here means only the calls made by cleanup are compared.
        calls.clear()
        MockOutput.cleanup(ctx)
        assertEquals(listOf("removeTestProvider" to "gps"), calls.map { it.first to it.second?.get(0) })
    }

    /** Starts the voice and lets the TextToSpeech engine report its init. */
    private fun startTts(): TextToSpeech {
        // The language is set to uk before start, matching the uk-UA voice and the Ukrainian texts
        // expected below.
        ctx.getSharedPreferences("settings", 0).edit().putString("lang", "uk").commit()
        VoiceGuide.start(ctx)
        val tts = await { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /**
     * A trusted vehicle-mode state at the fixed point p. Only the time t changes between ticks.
     */
    private fun state(t: Long) = NavState(
        t, p, 5.0, null, 10.0, true, headingRad = null, headingSigmaRad = null, navMode = NavMode.NORMAL,
        motion = MotionMode.VEHICLE, integrity = IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), 5.0),
        lastTrustedPos = p, lastTrustedT = t, lastCorrectionSource = null, lastCorrectionT = null,
        stepLengthM = 0.7, stepCalibrations = 0, magOffsetKnown = false,
    )

    @Test fun maneuversPassedByTheTicksAreSpokenWithVoiceTextsWords() {
        NavHub.loops?.cancel() // the test ticks the voice itself, without the hub's ticks between
        // Registers a uk-UA voice with the shadow so that VoiceGuide can reach TTS status. The
        // last test leaves it out and gets NO_VOICE.
        ShadowTextToSpeech.addVoice(Voice("uk-UA", Locale("uk", "UA"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val tts = shadowOf(startTts())
        await { VoiceGuide.status.value.takeIf { it == VoiceGuide.Status.TTS } }
        // A 2000 m route with a left turn at 1000 m between depart and arrive. Its geometry is p
        // twice.
        val route = Route(emptyList(), listOf(p, p), doubleArrayOf(0.0, 2000.0), IntArray(1), 200.0,
            listOf(ManeuverType.DEPART to 0.0, ManeuverType.LEFT to 1000.0, ManeuverType.ARRIVE to 2000.0)
                .map { (type, at) -> Maneuver(type, at, p, "", "") }, IntArray(1))
        var t = 0L
        Navigation._ui.value = NavUi()
        VoiceGuide.onTick(state(t), GnssIntegrity.TRUSTED) // not navigating: the planner starts afresh
        fun tickAt(along: Double) {
            Navigation._ui.value = NavUi(route = route, navigating = true,
                progress = RouteProgress(along, 0.0, 1, 1000 - along, 2000 - along, 200.0, 50))
            VoiceGuide.onTick(state(t), GnssIntegrity.TRUSTED)
            t += 5_000
        }
        // Ticks 5 s apart at 300 and 500 m give exactly one spoken text, the 500 m warning
        // asserted below.
        tickAt(300.0); tickAt(500.0)
        await { tts.spokenTextList.takeIf { it.size == 1 } }
        // At 800 and 930 m the turn is 200 and 70 m away. Only one more text follows, the turn
        // itself.
        tickAt(800.0); tickAt(930.0)
        assertEquals(listOf("Через п'ятсот метрів поверніть ліворуч", "Поверніть ліворуч"),
            await { tts.spokenTextList.takeIf { it.size == 2 } })
    }

    @Test fun aTurnDueWhenTheRouteChangesFollowsTheFlush() {
        // Drives VoicePlanner directly with no TTS. Each step takes one VoiceInput and returns the
        // cues for it.
        val plan = VoicePlanner()
        fun step(t: Long, route: String, turnAtM: Double, reroutes: Int) = plan.step(VoiceInput(t, true, route,
            listOf(VoiceManeuver(ManeuverType.DEPART, 0.0), VoiceManeuver(ManeuverType.LEFT, turnAtM)), 1, 500.0, 10.0, 5.0, reroutes, false, GnssIntegrity.TRUSTED))
        step(0, "a", 5000.0, 0)
        // Route a's turn is 5000 m away. Five seconds later, route b has its turn at 1000 m and
        // the reroute count rises to 1. The planner's reply opens with a Flush, then the Turn.
        val cues = step(5_000, "b", 1000.0, 1)
        assertEquals(VoiceCue.Flush, cues[0])
        assertTrue(cues[1] is VoiceCue.Turn)
    }

    @Test fun withoutAVoiceTheStatusIsNoVoice() {
        startTts()
        // Without a registered voice, the status leaves LOADING and becomes NO_VOICE.
        assertEquals(VoiceGuide.Status.NO_VOICE, await { VoiceGuide.status.value.takeIf { it != VoiceGuide.Status.LOADING } })
    }
}
