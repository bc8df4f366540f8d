/*
 * Renders the Kyiv bridges screen from three StateFlows: the bridge feed, the user settings and
 * the air-alert state. Pull-to-refresh and the Refresh button both call BridgeFeed.refreshNow(),
 * and the feed's loading flag drives the refresh indicator. Below a status card, each bridge gets
 * a section with one lane-status row per direction and a cell with its rules and text, followed by
 * alert hints, a general note and a collapsible news list. Two private helpers open links in an
 * external app and turn minute-of-day values into H:MM strings.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date

import ua.zalneria.core.bridges.KyivBridges
import ua.zalneria.core.search.Translit
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.AirAlerts
import ua.zalneria.nav.engine.BridgeFeed
import ua.zalneria.nav.engine.NavHub

/**
 * Kyiv bridges screen: feed status, per-direction reversible-lane state,
 * alert rules and the optional bridge news list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BridgesScreen(onBack: () -> Unit) {
    // The context is used to start link intents and to resolve the effective display language.
    val ctx = LocalContext.current
    // collectAsState recomposes the screen on every emission of the feed state.
    val state by BridgeFeed.state.collectAsState()
    val prefs by NavHub.prefs.settings.collectAsState()
    val alertState by AirAlerts.state.collectAsState()
    // Short date+time format for all feed timestamps, in the current locale.
    val fmt = SimpleDateFormat("dd.MM HH:mm", LocalConfiguration.current.locales[0])
    // The indicator is bound to state.loading, so it stays visible until the feed clears that
    // flag.
    PullToRefreshBox(
        isRefreshing = state.loading,
        onRefresh = { BridgeFeed.refreshNow() },
        modifier = Modifier.fillMaxSize().background(Aj.bg).statusBarsPadding(),
    ) {
        Column(
            Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AjScreenHeader(title = stringResource(R.string.br_title), backLabel = stringResource(R.string.tab_map), onBack = onBack)

            AjGroup {
                AjCell {
                    // A digest time takes precedence over the loading text, so a refresh over
                    // existing data keeps showing the source time.
                    Text(if (state.digestTimeMs != null)
                        stringResource(R.string.br_source, fmt.format(Date(state.digestTimeMs!!)))
                    else if (state.loading) stringResource(R.string.br_loading) else stringResource(R.string.br_none),
                        color = Aj.label, fontSize = 16.sp)
                    state.updateTimeMs?.let { u ->
                        Text(stringResource(R.string.br_urgent, fmt.format(Date(u))),
                            color = Aj.accent, fontSize = 14.sp)
                    }
                    // The stale warning needs a digest, so it never appears next to the "none"
                    // text.
                    if (state.digestTimeMs != null && !state.fresh)
                        Text(stringResource(R.string.br_stale), color = Aj.orange, fontSize = 14.sp)
                    state.fetchedMs?.let {
                        Text(stringResource(R.string.br_checked, fmt.format(Date(it))),
                            color = Aj.label2, fontSize = 13.sp)
                    }
                    // The "no-digest" code is kept out of the error line, and any other error
                    // string is shown as is; the elvis fallback only satisfies the String
                    // parameter.
                    if (state.error != null && state.error != "no-digest")
                        Text(stringResource(R.string.br_error, state.error ?: ""), color = Aj.orange, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AjButton(stringResource(R.string.br_refresh), { BridgeFeed.refreshNow() },
                            Modifier.weight(1f), false, !state.loading)
                        // The Open button appears only when the digest has a URL; both buttons use
                        // weight 1f, so they split the row equally.
                        state.digestUrl?.let { url ->
                            AjButton(stringResource(R.string.br_open), { open(ctx, url) },
                                Modifier.weight(1f), false)
                        }
                    }
                }
            }

            // Both values are read once per composition and shared by every bridge, so the
            // statuses change only when something else triggers recomposition.
            val nowMin = BridgeFeed.minuteOfDay()
            val ageMin = BridgeFeed.alertAgeMin()
            state.states.forEach { st ->
                // In English the transliterated name is shown next to the Ukrainian one.
                val name = if (Lang.effective(ctx) == Lang.EN)
                    "${st.bridge.nameUk} · ${Translit.toLatin(st.bridge.nameUk)}"
                else st.bridge.nameUk
                Section(name)
                AjGroup {
                    // The order is fixed, so TO_RIGHT always appears above TO_LEFT.
                    listOf(KyivBridges.Dir.TO_RIGHT, KyivBridges.Dir.TO_LEFT).forEach { dir ->
                        val closed = st.closed(dir, nowMin, ageMin)
                        AjRow {
                            Text(if (dir == KyivBridges.Dir.TO_RIGHT) stringResource(R.string.br_to_right) else stringResource(R.string.br_to_left),
                                modifier = Modifier.padding(end = 8.dp), color = Aj.label, fontSize = 16.sp)
                            Spacer(Modifier.weight(1f))
                            // Reversible slot that opens this direction, and the slot active right now.
                            val reversible = st.reversible.firstOrNull { it.open == dir }
                            // Slots are half-open: with fromMin 420 and toMin 600, minute 599
                            // matches but 600 does not, and a slot with fromMin greater than toMin
                            // never matches.
                            val current = st.reversible.firstOrNull { nowMin >= it.fromMin && nowMin < it.toMin }
                            // This per-direction closure flag from the feed is checked before the
                            // time-based closed value.
                            val reversibleClosed = if (dir == KyivBridges.Dir.TO_RIGHT) st.closedToRight else st.closedToLeft
                            // The first matching branch wins. Example: at nowMin 480, with the
                            // current slot opening TO_LEFT from 420 to 600 and a TO_RIGHT slot
                            // from 1020 to 1200, a closed TO_RIGHT row reads br_rev_closed with
                            // "17:00" and "20:00". If that direction has no slot, it falls through
                            // to plain closed.
                            val (text, color) = when {
                                !st.recognized -> stringResource(R.string.br_unknown) to Aj.orange
                                reversibleClosed -> stringResource(R.string.br_closed) to Aj.red
                                closed && current != null &&
                                    current.open != dir && reversible != null -> stringResource(
                                    R.string.br_rev_closed,
                                    fmtMin(reversible.fromMin),
                                    fmtMin(reversible.toMin)
                                ) to Aj.red
                                closed -> stringResource(R.string.br_closed) to Aj.red
                                // When the current slot opens this direction, the row is green and
                                // shows the slot's end time.
                                current != null && current.open == dir -> stringResource(R.string.br_rev_open, fmtMin(current.toMin)) to Aj.green
                                reversible != null -> stringResource(
                                    R.string.br_rev_outside,
                                    fmtMin(reversible.fromMin),
                                    fmtMin(reversible.toMin)
                                ) to Aj.orange
                                // Slots exist but none opens this direction, so the status cannot
                                // be stated.
                                st.reversible.isNotEmpty() -> stringResource(R.string.br_unknown) to Aj.orange
                                else -> stringResource(R.string.br_open_cars) to Aj.green
                            }
                            Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.End)
                        }
                        // A divider follows each of the two rows, the last one included.
                        AjDivider()
                    }
                    AjCell {
                        // The rule names the direction and passes st.alertMinutes into the
                        // formatted string.
                        if (st.alertDir != null)
                            Text(stringResource(R.string.br_alert_rule, if (st.alertDir == KyivBridges.Dir.TO_RIGHT) stringResource(R.string.br_to_right) else stringResource(R.string.br_to_left), st.alertMinutes),
                                color = Aj.orange, fontSize = 14.sp)
                        // A truck ban replaces the weight limit. Otherwise the limit is printed
                        // with no decimals in the default locale, so 7.5 shows as "8".
                        if (st.trucksBanned)
                            Text(stringResource(R.string.br_trucks_banned), color = Aj.orange, fontSize = 14.sp)
                        else st.maxWeightT?.let {
                            Text(stringResource(R.string.br_max_weight, String.format("%.0f", it.toDouble())), color = Aj.orange, fontSize = 14.sp)
                        }
                        // A per-bridge time is shown only when both times exist and it is later
                        // than the digest time.
                        if (st.sinceMs != null && state.digestTimeMs != null && st.sinceMs!! > state.digestTimeMs!!)
                            Text(stringResource(R.string.br_updated_at, fmt.format(Date(st.sinceMs!!))),
                                color = Aj.accent, fontSize = 13.sp)
                        // Suppressed when it merely repeats st.text, so the same sentence isn't shown twice.
                        (st.note?.takeIf { it != st.text })?.let {
                            Text(it, color = Aj.label, lineHeight = 19.sp, fontSize = 14.sp)
                        }
                        // The bridge's own text is always shown, after the note.
                        Text(st.text, color = Aj.label2, lineHeight = 19.sp, fontSize = 14.sp)
                    }
                }
            }
            // Alert hints only matter when some bridge has an air-alert rule.
            if (state.states.any { it.alertDir != null }) {
                // A disabled alert setting takes priority over the region hint.
                if (!prefs.alerts) {
                    Note(stringResource(R.string.br_alerts_off))
                } else if (alertState.region != null && alertState.region != "м. Київ") {
                    Note(stringResource(R.string.br_not_kyiv))
                }
            }
            // The general note is added once at least one bridge state exists.
            if (state.states.isNotEmpty()) {
                Note(stringResource(R.string.br_note))
            }
            // This is declared outside the news check, so the saved slot stays in place when news
            // appear or disappear. It also survives configuration changes.
            var newsExpanded by rememberSaveable { mutableStateOf(false) }
            if (state.news.isNotEmpty()) {
                Section(stringResource(R.string.br_news))
                AjGroup {
                    AjRow(onClick = { newsExpanded = !newsExpanded }) {
                        // The number of news items is passed as the format argument of both
                        // labels.
                        Text(stringResource(if (newsExpanded) R.string.br_news_hide else R.string.br_news_show, state.news.size),
                            modifier = Modifier.weight(1f), color = Aj.blue, fontSize = 16.sp)
                    }
                }
                if (newsExpanded) {
                    Note(stringResource(R.string.br_news_note))
                    // Timestamp is shown only if the item has one.
                    state.news.forEach { n ->
                        AjGroup {
                            // Tapping an item opens its URL through the same helper as the digest
                            // link.
                            AjRow(onClick = { open(ctx, n.url) }) {
                                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    n.timeMs?.let {
                                        Text(fmt.format(Date(it)), color = Aj.blue, fontSize = 13.sp,
                                            fontWeight = FontWeight.Medium)
                                    }
                                    Text(n.text, color = Aj.label, lineHeight = 19.sp, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * runCatching swallows any failure from parsing or starting the activity, for example when no app
 * handles the URI. NEW_TASK allows the start even if the context is not an Activity.
 */
private fun open(ctx: Context, url: String): Unit = runCatching {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.getOrElse {}

/**
 * Hours are not zero-padded, so 1005 gives "16:45", 65 gives "1:05" and 1440 gives "24:00".
 */
private fun fmtMin(minutes: Int) = "%d:%02d".format(minutes / 60, minutes % 60)
