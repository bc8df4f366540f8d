package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceGuideTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val p = LatLon(50.45, 30.52)

    @Before fun setUp() {
        ctx.getSharedPreferences("settings", 0).edit().putString("lang", "uk").commit()
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
    }

    @After fun tearDown() { VoiceGuide.stop(); NavHub.db.close() }

    private fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Starts the voice and lets the TextToSpeech engine report its init. */
    private fun startTts(): TextToSpeech {
        VoiceGuide.start(ctx)
        val tts = await { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun state(t: Long) = NavState(
        t, p, 5.0, null, 10.0, true, headingRad = null, headingSigmaRad = null, navMode = NavMode.NORMAL,
        motion = MotionMode.VEHICLE, integrity = IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), 5.0),
        lastTrustedPos = p, lastTrustedT = t, lastCorrectionSource = null, lastCorrectionT = null,
        stepLengthM = 0.7, stepCalibrations = 0, magOffsetKnown = false,
    )

    @Test fun maneuversPassedByTheTicksAreSpokenWithVoiceTextsWords() {
        ShadowTextToSpeech.addVoice(Voice("uk-UA", Locale("uk", "UA"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val tts = shadowOf(startTts())
        await { VoiceGuide.status.value.takeIf { it == VoiceGuide.Status.TTS } }
        val route = Route(emptyList(), listOf(p, p), doubleArrayOf(0.0, 2000.0), IntArray(1), 200.0,
            listOf(ManeuverType.DEPART to 0.0, ManeuverType.LEFT to 1000.0, ManeuverType.ARRIVE to 2000.0)
                .map { (type, at) -> Maneuver(type, at, p, "", "") }, IntArray(1))
        var t = 0L
        fun tickAt(along: Double) {
            Navigation._ui.value = NavUi(route = route, navigating = true,
                progress = RouteProgress(along, 0.0, 1, 1000 - along, 2000 - along, 200.0, 50))
            VoiceGuide.onTick(state(t), GnssIntegrity.TRUSTED)
            t += 5_000
        }
        tickAt(300.0); tickAt(500.0)
        await { tts.spokenTextList.takeIf { it.size == 1 } }
        tickAt(800.0); tickAt(930.0)
        assertEquals(listOf("Через п'ятсот метрів поверніть ліворуч", "Поверніть ліворуч"),
            await { tts.spokenTextList.takeIf { it.size == 2 } })
        Navigation._ui.value = NavUi()
    }

    @Test fun withoutAVoiceTheStatusIsNoVoice() {
        startTts()
        assertEquals(VoiceGuide.Status.NO_VOICE, await { VoiceGuide.status.value.takeIf { it != VoiceGuide.Status.LOADING } })
    }
}
