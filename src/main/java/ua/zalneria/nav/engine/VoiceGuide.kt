package ua.zalneria.nav.engine

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.Route
import ua.zalneria.nav.ui.Lang

/** Road class of a maneuver's approach, as the voice rules read it. */
enum class VoiceRoad { HIGHWAY, RURAL, CITY }

/** Turn announcement stage: advance, repeat (highway), at the turn. */
enum class VoiceStage { EARLY, REPEAT, NOW }

/** The settings' voice preview: idle, waiting for the voice, playing. */
enum class PreviewState { IDLE, WAIT, PLAY }

/** Silent gap between joined clips (ms). */
private const val JOIN_GAP_MS = 40
/** Length of the fade-in/fade-out at each clip's edges (ms). */
private const val JOIN_FADE_MS = 5

/**
 * Join PCM clips with a short silent gap ([JOIN_GAP_MS]) between them. Each clip
 * gets a brief fade-in and fade-out ([JOIN_FADE_MS]) so its edges start and end
 * at zero.
 */
fun joinPcm(parts: List<ShortArray>, sampleRate: Int): ShortArray {
    // Without this early return, parts.size - 1 would make the gap total negative.
    if (parts.isEmpty()) return ShortArray(0)
    val gap = (sampleRate * JOIN_GAP_MS) / 1000
    val fade = (sampleRate * JOIN_FADE_MS) / 1000
    // One gap per junction and none after the last clip. At 16000 Hz the gap is 640 samples and
    // the fade 80.
    val out = ShortArray(parts.sumOf { it.size } + gap * (parts.size - 1))
    var pos = 0
    parts.forEachIndexed { index, part ->
        for (k in part.indices) {
            // attack/decay envelope: avoids a DC step at the clip's edges
            val env = minOf(1.0, minOf(k.toDouble() / fade, (part.lastIndex - k) / fade.toDouble()))
            // env never exceeds 1, so the scaled sample stays within Short range.
            out[pos + k] = (part[k] * env).toInt().toShort()
        }
        // No gap after the last clip, so pos ends exactly at out.size.
        pos += part.size + if (index < parts.lastIndex) gap else 0
    }
    return out
}

/**
 * Download order for the phrase pack: keys starting with "m_" or "d_" first,
 * all other keys after them. The sort is stable, so the order within each group
 * is kept.
 */
fun prefetchOrder(keys: Set<String>): List<String> =
    keys.sortedWith(compareBy { !(it.startsWith("m_") || it.startsWith("d_")) })

/**
 * Cut leading/trailing samples below [threshold] from a phrase clip, keeping a
 * 10 ms margin on each side.
 */
fun trimSilence(samples: ShortArray, sampleRate: Int, threshold: Int = 330): ShortArray {
    var first = 0
    while (first < samples.size && Math.abs(samples[first].toInt()) < threshold) first++
    var last = samples.lastIndex
    // A clip with no sample at or above threshold, or with only one, comes back empty.
    while (last > first && Math.abs(samples[last].toInt()) < threshold) last--
    if (first >= last) return ShortArray(0)
    val pad = sampleRate / 100 // 10 ms
    val from = (first - pad).coerceAtLeast(0)
    // The +1 is there because copyOfRange excludes its end index.
    val to = (last + pad + 1).coerceAtMost(samples.size)
    return samples.copyOfRange(from, to)
}

/**
 * Is a voice usable for [want] ("uk"/"ru"/...)? The voice's ISO3 code is
 * accepted too ("uk" -> "ukr", "ru" -> "rus").
 */
fun voiceUsable(
    want: String, language: String, iso3: String, muted: Boolean, disabled: Boolean,
): Boolean {
    val w3 = when (want) { "uk" -> "ukr"; "ru" -> "rus"; else -> want }
    return (language == want || iso3 == w3) && !muted && !disabled
}

/**
 * Voice guidance. Each tick [VoicePlanner] turns the route and position into cues, and a
 * [Session] thread speaks them: from recorded clips (`voice/<lang>/<voice>/<id>.ogg` in the
 * app's files) when a clip folder exists, otherwise through TextToSpeech with [VoiceText]'s words.
 */
object VoiceGuide {
    enum class Status { LOADING, CLIPS, TTS, NO_VOICE }

    private val _status = MutableStateFlow(Status.LOADING)
    val status: StateFlow<Status> = _status

    class PreviewGate { val state = MutableStateFlow(PreviewState.IDLE) }
    val previewGate = PreviewGate()

    /** Sample rate of the clip packs. */
    private const val CLIP_RATE = 16_000
    private val planner = VoicePlanner()
    private val ids = AtomicInteger()
    @Volatile private var session: Session? = null
    private var routeFor: Route? = null
    private var maneuvers: List<VoiceManeuver> = emptyList()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("voice", Context.MODE_PRIVATE)
    private fun root(ctx: Context) = File(ctx.filesDir, "voice")

    fun langOf(ctx: Context): String = Lang.effective(ctx)

    /** Clip voices (folders) installed for [lang]. */
    fun voicesIn(ctx: Context, lang: String): List<String> =
        File(root(ctx), lang).listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted() ?: emptyList()

    fun chosenVoice(ctx: Context, lang: String): String? = prefs(ctx).getString("voice_$lang", null)

    fun setVoice(ctx: Context, v: String) {
        prefs(ctx).edit().putString("voice_${langOf(ctx)}", v).apply()
        open(ctx)
    }

    fun start(ctx: Context) = warm(ctx)

    fun stop() {
        session?.alive = false
        session = null
        _status.value = Status.LOADING
    }

    /** Opens the voice for the current language unless it is already open. */
    fun warm(ctx: Context) {
        if (session?.lang != langOf(ctx)) open(ctx)
    }

    private fun open(ctx: Context) {
        session?.alive = false
        val s = Session(ctx.applicationContext, langOf(ctx), ids.incrementAndGet())
        session = s
        _status.value = Status.LOADING
        Thread({ Session.runSessionLoop(s) }, "voice").apply { isDaemon = true }.start()
    }

    /** Says a sample phrase; [previewGate] goes WAIT, PLAY and back to IDLE. */
    fun preview(ctx: Context) {
        warm(ctx)
        previewGate.state.value = PreviewState.WAIT
        session?.queue?.put(Say(VoiceCue.Turn(ManeuverType.RIGHT, VoiceStage.EARLY, 500), 0L, 0, true))
    }

    /** One guidance tick: plans the cues and hands them to the session. */
    fun onTick(s: NavState, integrity: GnssIntegrity) {
        val ui = Navigation.ui.value
        val r = ui.route
        if (r !== routeFor) {
            routeFor = r
            maneuvers = r?.maneuvers?.map { VoiceManeuver(it.type, it.atM, it.roundaboutExit, it.pos, voiceRoadOf(it.approach)) }
                ?: emptyList()
        }
        val cues = planner.step(VoiceInput(
            s.t, ui.navigating, r, maneuvers, ui.progress?.nextIdx ?: 0, ui.progress?.alongM ?: 0.0,
            s.speedMps, s.sigmaM, ui.rerouteCount, ui.arrived, integrity, ui.destination,
        ))
        if (!NavHub.settings.value.voiceOn) return
        session?.say(cues)
    }

    /** A queued cue: when it was queued, the route generation then, and whether it is the preview. */
    class Say(val cue: VoiceCue, val at: Long, val gen: Int, val preview: Boolean = false)

    class Session(val ctx: Context, val lang: String, val id: Int) {
        @Volatile var alive = true
        val queue = LinkedBlockingDeque<Say>()
        /** Bumped by each Flush: turn cues queued before it are stale. */
        @Volatile var routeGen = 0
        var bank: ClipBank? = null
        var tts: TextToSpeech? = null

        fun say(cues: List<VoiceCue>) {
            for (c in cues) {
                if (c == VoiceCue.Flush) { routeGen++; queue.clear(); tts?.stop(); continue }
                if (voiceUrgent(c)) { queue.clear(); tts?.stop() }
                queue.put(Say(c, SystemClock.elapsedRealtime(), routeGen))
            }
        }

        /** Opens a TextToSpeech engine (the default for null) and waits for its init. */
        private fun openTts(engine: String?): TextToSpeech? {
            val ok = Ref.BooleanRef(); val latch = CountDownLatch(1)
            val t = if (engine == null) TextToSpeech(ctx, TtsInitListener(ok, latch, 0))
                    else TextToSpeech(ctx, TtsInitListener(ok, latch, 1), engine)
            latch.await(10, TimeUnit.SECONDS)
            val v = if (ok.element) runCatching { t.voices }.getOrNull().orEmpty().filter {
                voiceUsable(lang, it.locale.language, runCatching { it.locale.isO3Language }.getOrDefault(""),
                    it.isNetworkConnectionRequired, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED in it.features)
            }.maxByOrNull { it.quality } else null
            if (v == null) { t.shutdown(); return null }
            t.voice = v
            return t
        }

        private fun speak(say: Say) {
            val ids = VoiceText.clips(say.cue, lang)
            val b = bank
            val plan = voiceSayPlan(ids, b?.let { ids.filter { id -> it.get(id) != null }.toSet() } ?: emptySet(),
                id, session?.id ?: -1, say.gen, routeGen, say.preview || say.cue !is VoiceCue.Turn)
            if (say.preview) previewGate.state.value = PreviewState.PLAY
            when (plan) {
                SayPlan.Play -> play(joinPcm(ids.map { b!!.get(it)!! }, b!!.rate), b.rate)
                is SayPlan.Missing -> tts?.let { t ->
                    t.speak(VoiceText.text(ids), if (voiceUrgent(say.cue)) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                        null, "v${say.at}")
                    if (say.preview) while (runCatching { t.isSpeaking }.getOrDefault(false)) Thread.sleep(100)
                }
                SayPlan.Stale -> {}
            }
            if (say.preview) previewGate.state.value = PreviewState.IDLE
        }

        companion object {
            fun runSessionLoop(s: Session) {
                val voice = pickVoice(voicesIn(s.ctx, s.lang), chosenVoice(s.ctx, s.lang), s.lang)
                val dir = voice?.let { File(root(s.ctx), "${s.lang}/$it") }
                val keys = dir?.list()?.filter { it.endsWith(".ogg") }?.map { it.removeSuffix(".ogg") }?.toSet().orEmpty()
                if (keys.isNotEmpty()) {
                    val bank = ClipBank(dir!!.path, keys, CLIP_RATE, ::decode)
                    s.bank = bank
                    Thread { prefetchBank(bank, s) }.apply { isDaemon = true }.start()
                }
                // The default engine first, then any other installed one with a voice for the language.
                s.tts = s.openTts(null) ?: s.ctx.packageManager
                    .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                    .firstNotNullOfOrNull { s.openTts(it.serviceInfo.packageName) }
                if (s.alive) _status.value = when {
                    s.bank != null -> Status.CLIPS
                    s.tts != null -> Status.TTS
                    else -> Status.NO_VOICE
                }
                while (s.alive) {
                    val say = s.queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    if (!say.preview && SystemClock.elapsedRealtime() - say.at > voiceTtl(say.cue)) continue
                    runCatching { s.speak(say) }
                }
                s.tts?.shutdown()
            }

            fun prefetchBank(bank: ClipBank, s: Session) = bank.prefetch { s.alive }

            fun onTtsInitDefault(result: Ref.BooleanRef, latch: CountDownLatch, status: Int) {
                result.element = status == TextToSpeech.SUCCESS
                latch.countDown()
            }

            fun onTtsInitWithVoice(result: Ref.BooleanRef, latch: CountDownLatch, status: Int) =
                onTtsInitDefault(result, latch, status)

            /** Decodes one mono clip to 16-bit PCM, trimmed of silence; null when it can't be read. */
            private fun decode(path: String): Pair<ShortArray, Int>? = runCatching {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(path)
                    ex.selectTrack(0)
                    val fmt = ex.getTrackFormat(0)
                    val rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
                    try {
                        codec.configure(fmt, null, null, 0); codec.start()
                        val parts = ArrayList<ShortArray>()
                        val info = MediaCodec.BufferInfo()
                        var inDone = false
                        while (true) {
                            if (!inDone) codec.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { i ->
                                val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                                if (n < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                                else { codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                            }
                            val o = codec.dequeueOutputBuffer(info, 10_000)
                            if (o < 0) continue
                            val sb = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            parts += ShortArray(sb.remaining()).also { sb.get(it) }
                            codec.releaseOutputBuffer(o, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                        codec.stop()
                        val all = ShortArray(parts.sumOf { it.size })
                        var pos = 0
                        for (p in parts) { p.copyInto(all, pos); pos += p.size }
                        trimSilence(all, rate) to rate
                    } finally { codec.release() }
                } finally { ex.release() }
            }.getOrNull()

            /** Plays PCM once and returns when it has played. */
            private fun play(pcm: ShortArray, rate: Int) {
                if (pcm.isEmpty()) return
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * 2).build()
                try {
                    track.write(pcm, 0, pcm.size)
                    track.play()
                    Thread.sleep(pcm.size * 1000L / rate + 100)
                } finally { track.release() }
            }
        }
    }
}
