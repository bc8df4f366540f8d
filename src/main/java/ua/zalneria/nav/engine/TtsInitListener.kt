/*
 * Forwards a TextToSpeech init status to one of two session handlers chosen by id, passing along
 * the shared result flag and latch.
 */
package ua.zalneria.nav.engine

import android.speech.tts.TextToSpeech
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** TextToSpeech init callback; [id] selects which session handler runs. */
class TtsInitListener(
    val result: Ref.BooleanRef,
    val latch: CountDownLatch,
    val id: Int,
) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int): Unit = when (id) {
        // Only id 0 takes this branch; every other id uses onTtsInitWithVoice.
        0 -> VoiceGuide.Session.onTtsInitDefault(result, latch, status)
        else -> VoiceGuide.Session.onTtsInitWithVoice(result, latch, status)
    }
}
