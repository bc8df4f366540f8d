/*
 * Builds the settings screen as a scrolling list of grouped rows. Toggle rows pass a
 * copy-transform of the current settings to settingsScreenSet, and link rows push routes onto the
 * given NavHostController. Values are read from Settings, LocalAppState.read and
 * NavService.readState.read while the screen composes. Changing the language or power saving also
 * restarts the service's sources when it is running. Permission, battery and background-location
 * rows hand off to Context extension functions.
 */
package ua.zalneria.nav.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ua.zalneria.nav.BuildConfig
import ua.zalneria.nav.R
import ua.zalneria.nav.service.NavService

@Composable
fun SettingsScreen(nav: NavHostController) {
    val context = LocalContext.current
    val readState = LocalAppState.read
    val Settings = ua.zalneria.nav.data.Settings
    // The service state is read once per composition; only its running flag is used, to decide
    // whether the language and power-save handlers must restart the sources.
    val flags = NavService.readState.read

    Screen(title = stringResource(R.string.title_settings)) {
        AjGroup(stringResource(R.string.st_gps_g)) {
            // The language picker is only shown when more than one language is available
            if (Lang.supported.size > 1) {
                AjCell {
                    Text(stringResource(R.string.st_language), color = Aj.label, fontSize = 16.sp)
                    // Every code in Lang.supported needs an entry here, because getValue throws
                    // for a missing key. For example, adding "pl" to the supported list without a
                    // label here would crash this screen.
                    val langLabels = mapOf("uk" to R.string.lang_uk, "en" to R.string.lang_en, "ru" to R.string.lang_ru)
                    // The "system" option always comes first, so with supported = [uk, en] the
                    // picker shows three segments: system, uk, en.
                    val options = listOf("system" to R.string.lang_system) + Lang.supported.map { it to langLabels.getValue(it) }
                    // Labels are resolved here, during composition, because stringResource is
                    // composable and cannot be called from the selection callback.
                    val labeled = options.map { it.first to stringResource(it.second) }
                    // Picking the segment that is already selected does nothing, which avoids a
                    // needless restart and recreate.
                    AjSegmented(labeled, Settings.lang) { code ->
                        if (Settings.lang != code) {
                            // The new code is saved before the source restart and the activity
                            // recreate. If the context is not an Activity, the recreate is skipped
                            // silently.
                            settingsScreenSet { it.copy(lang = code) }
                            if (flags.running) NavService.restartSources(context)
                            (context as? Activity)?.recreate()
                        }
                    }
                }
                AjDivider()
            }
            Toggle(stringResource(R.string.st_follow), Settings.followMe) { on -> settingsScreenSet { it.copy(followMe = on) } }
            AjDivider()
            Toggle(stringResource(R.string.st_keep_screen), Settings.keepScreenOn) { on -> settingsScreenSet { it.copy(keepScreenOn = on) } }
            Toggle(stringResource(R.string.st_view3d), Settings.view3d) { on -> settingsScreenSet { it.copy(view3d = on) } }
            AjDivider()
            Toggle(stringResource(R.string.st_auto_sleep), Settings.autoSleep) { on -> settingsScreenSet { it.copy(autoSleep = on) } }
            AjDivider()
            Toggle(stringResource(R.string.st_voice), Settings.voiceOn) { on -> settingsScreenSet { it.copy(voiceOn = on) } }
            VoiceStatusLine()
            Toggle(stringResource(R.string.st_bumps), Settings.bumpAlerts) { on -> settingsScreenSet { it.copy(bumpAlerts = on) } }
            Toggle(stringResource(R.string.st_cameras), Settings.cameraAlerts) { on -> settingsScreenSet { it.copy(cameraAlerts = on) } }
            Toggle(stringResource(R.string.st_overspeed), Settings.overspeedAlerts) { on -> settingsScreenSet { it.copy(overspeedAlerts = on) } }
            Toggle(stringResource(R.string.st_update), Settings.updateCheck) { on -> settingsScreenSet { it.copy(updateCheck = on) } }
            Toggle(stringResource(R.string.st_country_mobile), Settings.countryOverMobile) { on -> settingsScreenSet { it.copy(countryOverMobile = on) } }
            Note(stringResource(R.string.st_update_note))
            AjDivider()
            // This is the only toggle besides language that also restarts the running service's
            // sources after saving.
            Toggle(
                stringResource(R.string.st_power),
                checked = Settings.powerSave,
                onChange = { on ->
                    settingsScreenSet { it.copy(powerSave = on) }
                    if (flags.running) NavService.restartSources(context)
                }
            )
        }
        AjGroup(stringResource(R.string.st_walk)) {
            Toggle(stringResource(R.string.st_walk), Settings.walkEnabled) { on -> settingsScreenSet { it.copy(walkEnabled = on) } }
            // The two offline rows appear only while walking is enabled. They are plain labels
            // with no click handler.
            if (Settings.walkEnabled) {
                AjDivider(); AjCell { Text(stringResource(R.string.offline_countries_title), color = Aj.label, fontSize = 16.sp) }
                AjDivider(); AjCell { Text(stringResource(R.string.offline_title), color = Aj.label, fontSize = 16.sp) }
            }
        }
        AjGroup(stringResource(R.string.grp_tracking)) {
            // The subtitle shows readState.rides as is.
            Cell(R.drawable.ic_fav, R.string.st_history, sub = readState.rides, onClick = { nav.navigate(Routes.HISTORY) })
        }
        AjGroup(stringResource(R.string.grp_car)) {
            // The subtitle is derived by carSub from the same Settings object the toggles read.
            Cell(R.drawable.ic_car, R.string.st_car, sub = carSub(Settings), onClick = { nav.navigate(Routes.CAR) })
        }
        AjGroup(stringResource(R.string.grp_app)) {
            Cell(R.drawable.ic_settings, R.string.about_title, sub = stringResource(R.string.about_tile), onClick = { nav.navigate(Routes.ABOUT) })
            // This row and the next two leave the app through Context extensions. Their outcome is
            // not observed here.
            AjDivider(); Cell(title = stringResource(R.string.menu_permissions), onClick = { context.openSettings() })
            AjDivider(); Cell(title = stringResource(R.string.perm_battery_title), onClick = { context.exemptBatteryOpt() })
            AjDivider(); Cell(title = stringResource(R.string.st_background_loc), onClick = { context.allowBackgroundLocation() })
            AjDivider(); Cell(R.drawable.ic_fav, R.string.st_finish_feedback, onClick = { nav.navigate(Routes.FINISH_FEEDBACK) })
            AjDivider(); Cell(R.drawable.ic_settings, R.string.st_feedback, onClick = { nav.navigate(Routes.FEEDBACK) })
            AjDivider(); Cell(R.drawable.ic_support, R.string.st_support, sub = stringResource(BuildConfig.FLAVOR_STORE), onClick = { nav.navigate(Routes.SUPPORT) })
            AjDivider(); Cell(R.drawable.ic_wait, R.string.st_reset, onClick = { nav.navigate(Routes.RESET) })
            // The launch is wrapped in runCatching, so a failure such as no app being able to
            // handle the view intent is swallowed instead of crashing the screen.
            AjDivider(); Cell(title = "GitHub", sub = "code.example/dev/nav", onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/dev/nav"))) } })
            AjDivider(); Cell(title = stringResource(R.string.st_legal), sub = "Ліцензія · Відмова · Приватність", onClick = { nav.navigate(Routes.LEGAL) })
        }
    }
}
