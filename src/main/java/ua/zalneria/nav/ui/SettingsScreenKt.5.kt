package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.PreviewState
import ua.zalneria.nav.engine.VoiceGuide
import ua.zalneria.nav.engine.pickVoice
import ua.zalneria.nav.engine.voiceDisplayName
import ua.zalneria.nav.maps.Oblast
import ua.zalneria.nav.maps.OfflineMaps
import ua.zalneria.nav.maps.RegionState

@Composable
private fun alertsToggleRow(settingsState: State<Settings>): Unit =
    Toggle(
        stringResource(R.string.st_alerts), settingsOf(settingsState).alerts,
        { setAlertsFlag(it) })

private fun setAlertsFlag(on: Boolean) {
    updateSettings { withAlerts(on, it) }
}

private fun pauseRegion(oblast: Oblast): Unit = OfflineMaps.pause(oblast.name)

private fun regionsOf(state: State<Map<String, RegionState>>): Map<String, RegionState> = state.value

private fun downloadRegion(context: Context, oblast: Oblast): Unit =
    OfflineMaps.download(context, oblast)

private fun deleteRegion(oblast: Oblast): Unit = OfflineMaps.delete(oblast.name)

private fun regionProgress(state: RegionState): Float {
    val total = state.required
    // Progress is the completed share of required, clamped to 0..1. For example, 3 of 4 gives
    // 0.75, and a count above required shows as full (1).
    return (state.completed.toFloat() / total).coerceIn(0f, 1f)
}

private fun onImportPicked(scope: CoroutineScope, resources: Resources, picked: MutableState<String?>, context: Context, uri: Uri?) {
    // A null uri starts no import.
    if (uri != null) {
        // The import runs in a coroutine on the caller's scope, not in the click handler itself.
        scope.launch { importFromUri(resources, picked, context, uri) }
    }
}

private fun newPickedState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun pickedName(state: MutableState<String?>): String? = state.value

private fun setPickedName(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Every settings change passes through here, so applySettings is called after each stored update.
 */
private fun updateSettings(transform: (Settings) -> Settings) {
    val hub = NavHub
    hub.prefs.update(transform)
    hub.applySettings()
}

private fun withAlerts(alerts: Boolean, settings: Settings): Settings = settings.copy(alerts = alerts)

@Composable
private fun VoiceStatusLine() {
    val guide = VoiceGuide
    val statusState = guide.status.collectAsState()
    val context = LocalContext.current
    val status = voiceStatusOf(statusState)
    // Any status besides the three named ones shows as loading.
    val text = when (status) {
        VoiceGuide.Status.CLIPS -> stringResource(R.string.voice_st_clips)
        VoiceGuide.Status.TTS -> stringResource(R.string.voice_st_tts)
        VoiceGuide.Status.NO_VOICE -> stringResource(R.string.voice_st_none)
        else -> stringResource(R.string.voice_st_loading)
    }
    Text(text, color = aj.label2, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))

    // Мова голосу перераховується, коли змінюється мова застосунку.
    val langKey = remember(Lang.effective(context)) { guide.langOf(context) }
    val voices = remember(langKey) { guide.voicesIn(context, langKey) }
    // Відкритий список: голос обираємо одним тапом.
    val chosen = remember(langKey) {
        mutableStateOf<String?>(
            pickVoice(
                voices, guide.chosenVoice(context, langKey), langKey
            )
        )
    }
    if (voicePickerShown(voiceStatusOf(statusState), voices.size)) {
        Text(
            stringResource(R.string.voice_choose, selectedVoiceOf(chosen)
                ?.let { voiceDisplayName(it) }
                ?: ""),
            color = aj.label,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        Row(modifier = Modifier.padding(horizontal = 8.dp)) {
            for (v in voices) {
                TextButton(onClick = { selectVoice(v, context, chosen) }) {
                    voiceOptionLabel(v, chosen)
                }
            }
        }
    }
    // This runs again, restarting, whenever langKey changes, so the voice is warmed for the new
    // language.
    LaunchedEffect(langKey) { VoiceGuide.warm(context) }
    val preview = VoiceGuide.previewGate.state.collectAsState()
    // Кнопка «прослухати» — лише коли знайдено ГОЛОС (clip/tts-mode);
    // без голосу нічого програвати.
    if (status == VoiceGuide.Status.CLIPS || status == VoiceGuide.Status.TTS) {
        // Enabled only while preview is IDLE, so a tap during WAIT or PLAY cannot start a second
        // preview.
        TextButton(
            onClick = { previewVoice(context) },
            modifier = Modifier.padding(horizontal = 8.dp),
            enabled = previewStateOf(preview) == PreviewState.IDLE,
        ) {
            previewButtonLabel(preview)
        }
    }
    // Без голосу — кнопка встановлення TTS.
    if (status == VoiceGuide.Status.NO_VOICE) {
        TextButton(
            onClick = { openTtsInstallClick(context) },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            Text(stringResource(R.string.voice_install))
        }
    }
}

private fun previewVoice(context: Context) {
    VoiceGuide.preview(context)
}

@Composable
private fun previewButtonLabel(state: State<PreviewState>) {
    Text(
        stringResource(
            when (state.value) {
                PreviewState.WAIT -> R.string.voice_st_loading
                PreviewState.PLAY -> R.string.voice_playing
                else -> R.string.voice_listen
            }
        )
    )
}

private fun openTtsInstallClick(context: Context): Unit =
    openTtsInstall(context)

private fun selectedVoiceOf(state: MutableState<String?>): String? = state.value

private fun setSelectedVoice(state: MutableState<String?>, s: String) {
    state.value = s
}

/**
 * The local state is set as well as VoiceGuide, so the highlighted option changes at once without
 * reading the stored choice back.
 */
private fun selectVoice(voice: String, context: Context, chosen: MutableState<String?>) {
    setSelectedVoice(chosen, voice)
    VoiceGuide.setVoice(context, voice)
}

@Composable
private fun voiceOptionLabel(voice: String, chosen: MutableState<String?>) {
    Text(
        voiceDisplayName(voice),
        color = if (voiceCheckedFlag(voice, chosen)) aj.accent else aj.label2,
    )
}

private fun voiceStatusOf(state: State<VoiceGuide.Status>): VoiceGuide.Status = state.value

/**
 * When nothing is chosen, no option is marked.
 */
private fun voiceCheckedFlag(s: String, e: MutableState<String?>): Boolean = s == selectedVoiceOf(e)

private fun previewStateOf(state: State<PreviewState>): PreviewState = state.value
