/*
 * Hosts the app's single Compose screen: it asks for location, starts NavService once fine
 * location is granted, and then shows the map with a panel that slides over it for the other tabs.
 * Fine and coarse location are requested first. Only after fine location is granted does
 * askOtherPermissions request the remaining permissions, and it shows at most one dialog per
 * activity instance. Incoming VIEW and SEND intents become a point or a search; while a route is
 * active each is parked in pendingGeo or pendingSearch and confirmed through a dialog. Map theme,
 * system-bar appearance and the keep-screen-on flag follow settings and NavHub flows, and each
 * onStart wakes the service and runs the due syncs.
 */
package ua.zalneria.nav.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.sky.NightMap
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.BridgeFeed
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.LinkResolver
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.RegionDownload
import ua.zalneria.nav.engine.UpdateCheck
import ua.zalneria.nav.engine.WifiShare
import ua.zalneria.nav.maps.OfflineMaps
import ua.zalneria.nav.service.NavService

/** Asks for location: a title, the text, a retry line once [denied], and the button that calls [onRequest]. */
@Composable
internal fun PermissionScreen(denied: Boolean, onRequest: () -> Unit) {
    // systemBarsPadding is needed because the activity draws edge to edge, so without it the
    // content would sit under the status and navigation bars.
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), verticalArrangement = Arrangement.Center) {
        AjLargeTitle(stringResource(R.string.perm_title))
        Text(stringResource(R.string.perm_text), Modifier.padding(top = 12.dp), color = Aj.label2)
        // The caller passes permissionsAsked, which turns true once any location request has
        // returned; since this screen shows only while fine location is missing, the line appears
        // after a refusal.
        if (denied) Text(stringResource(R.string.perm_again), Modifier.padding(top = 12.dp), color = Aj.orange)
        AjButton(stringResource(R.string.perm_button), onRequest, Modifier.padding(top = 24.dp).fillMaxWidth(), large = true)
    }
}

class MainActivity : androidx.activity.ComponentActivity() {

    /**
     * Both are Compose state, so the content in setContent switches between PermissionScreen and
     * the map as soon as either changes.
     */
    private var permissionsAsked by mutableStateOf(false)
    private var locationGranted by mutableStateOf(false)

    /**
     * Bookkeeping for one location request: askPermissions records rationaleBefore and askedAt
     * just before launching, and the result callback compares them with the state afterwards.
     */
    private var rationaleBefore = false
    private var askedAt = 0L
    /**
     * Marks a request started from the button, so only that path may jump straight to app
     * settings; it is reset after every result.
     */
    private var askedByButton = false
    /**
     * Once true, the button opens settings instead of asking again; onResume clears it when the
     * permission turns out to be granted.
     */
    private var permanentlyDenied = false
    /**
     * A plain field, so it starts as false in every new activity instance and limits
     * askOtherPermissions to one system dialog per instance.
     */
    private var othersAskedThisLaunch = false

    private fun has(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so every resource lookup in this activity,
        // including getString and stringResource, goes through the context returned by Lang.wrap.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The callback ignores the per-permission map and re-reads fine location
     * itself, so a coarse-only grant counts as not granted.
     */
    private val requestPerms = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        permissionsAsked = true
        locationGranted = has(Manifest.permission.ACCESS_FINE_LOCATION)

        // Passes the rationale state from before and after the dialog, the time since launch
        // measured against INSTANT_DENIAL_MS, and the previous verdict, which is fed back in.
        permanentlyDenied = permissionPermanentlyDenied(
            locationGranted,
            rationaleBefore,
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION),
            SystemClock.elapsedRealtime() - askedAt,
            INSTANT_DENIAL_MS,
            permanentlyDenied,
        )
        // On a grant the service starts and the secondary permissions are asked next, so their
        // dialog follows the location one rather than competing with it.
        if (locationGranted) {
            NavService.start(this)
            askOtherPermissions()
        } else if (permanentlyDenied && askedByButton &&
            SystemClock.elapsedRealtime() - askedAt < INSTANT_DENIAL_MS
        ) {
            // Opens settings only when the button started this request and the answer came back
            // within INSTANT_DENIAL_MS; for example, a result 150 ms after launch qualifies, but
            // one after 2 s does not.
            openAppSettings()
        }
        askedByButton = false
    }

    /**
     * While permanentlyDenied is set, the button leads to the app's details page instead of
     * launching a request the system would answer at once.
     */
    private fun onPermissionButton() {
        if (permanentlyDenied) openAppSettings()
        else { askedByButton = true; askPermissions() }
    }

    private fun openAppSettings() {
        // runCatching swallows the ActivityNotFoundException that startActivity throws when
        // nothing handles the settings intent, so the button then simply does nothing.
        runCatching {
            startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
        }
    }

    private fun askPermissions() {
        // Both values must be captured before launch, because the result callback measures against
        // them.
        askedAt = SystemClock.elapsedRealtime()
        rationaleBefore = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        // Coarse is requested alongside fine, but afterwards only fine location is checked.
        requestPerms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * The result map is not inspected: the service's sources are restarted so any newly granted
     * permission takes effect, provided fine location is still granted.
     */
    private val requestOthers = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> if (locationGranted) NavService.restartSources(this) }

    private fun askOtherPermissions() {
        val asked = mutableListOf(Manifest.permission.ACTIVITY_RECOGNITION)
        // The Bluetooth permissions exist from API 31 and the nearby-Wi-Fi and notification
        // permissions from API 33, so they are added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            asked += Manifest.permission.BLUETOOTH_SCAN
            asked += Manifest.permission.BLUETOOTH_ADVERTISE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            asked += Manifest.permission.NEARBY_WIFI_DEVICES
            asked += Manifest.permission.POST_NOTIFICATIONS
        }
        // The "perm" preferences hold a true flag for each permission once it has been requested.
        val state = getSharedPreferences("perm", MODE_PRIVATE)
        // Skip what was already asked once, unless the system still offers a rationale.
        val need = asked.filter {
            // For example, a permission refused once while the system no longer offers a rationale
            // is filtered out and never asked again; if a rationale is still offered, it is asked
            // again.
            !has(it) && (!state.getBoolean(it, false) || shouldShowRequestPermissionRationale(it))
        }
        // The per-instance flag is set before launching, so the later call from onCreate or from
        // the location result path does nothing.
        if (need.isNotEmpty() && !othersAskedThisLaunch) {
            othersAskedThisLaunch = true
            // Flags are written before the user answers, so even a dismissed dialog counts as
            // asked.
            state.edit { need.forEach { p -> putBoolean(p, true) } }
            requestOthers.launch(need.toTypedArray())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read synchronously before setContent so the first frame already picks the map or the
        // permission screen.
        locationGranted = has(Manifest.permission.ACCESS_FINE_LOCATION)
        OfflineMaps.refresh(this)
        if (locationGranted) {
            NavService.start(this)
            askOtherPermissions()
        } else {
            // Without location, the system dialog is launched right at creation, not only from the
            // button.
            askPermissions()
        }
        // Only on a fresh start, because after recreation the same intent would otherwise be
        // handled a second time; later intents arrive through onNewIntent.
        if (savedInstanceState == null) handleGeoIntent(intent)
        setContent {
            val settings by NavHub.prefs.settings.collectAsState()
            // Re-evaluates the map theme every minute; "auto" follows day and night at the current position.
            LaunchedEffect(settings.mapTheme) {
                while (true) {
                    val pos = NavHub.guidance.value?.position?.pos
                    // "auto" and any other unknown value go to NightMap.isDark with the current
                    // time and the position, or the fixed 49.0, 31.5 when none is known. The
                    // previous result is passed only after a first pass has set darkKnown, so the
                    // first call gets false.
                    AjUi.dark = when (settings.mapTheme) {
                        "light" -> false
                        "dark", "neon" -> true
                        else -> NightMap.isDark(
                            System.currentTimeMillis(),
                            pos?.lat ?: 49.0,
                            pos?.lon ?: 31.5,
                            AjUi.dark && AjUi.darkKnown,
                        )
                    }
                    AjUi.darkKnown = true
                    delay(60_000L)
                }
            }
            AjTheme(AjUi.dark) {
                // Tab 0 is the map alone, and any other value slides a panel over it.
                // rememberSaveable keeps the tab across recreation.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                // Anything shared from another app brings the map back to the front.
                LaunchedEffect(sharedGen) {
                    // sharedGen only grows, so each new shared intent reruns this effect; the
                    // initial 0 leaves a restored tab alone.
                    if (sharedGen > 0) tab = 0
                }
                val running by NavHub.running.collectAsState()
                val sleeping by NavHub.sleeping.collectAsState()
                // Keyed on all three inputs. onDispose clears the flag before every rerun and when
                // the content leaves, and the body then adds it back only while navigation runs,
                // the setting is on and NavHub is not sleeping.
                DisposableEffect(running, settings.keepScreenOn, sleeping) {
                    if (running && settings.keepScreenOn && !sleeping) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }
                val darkUi = AjUi.dark
                LaunchedEffect(darkUi) {
                    // Both bars get transparent styles matching the theme, and the insets
                    // controller then sets the light-bar appearance explicitly, only for a light
                    // theme.
                    val style = if (darkUi) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    enableEdgeToEdge(style, style)
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !darkUi
                        isAppearanceLightNavigationBars = !darkUi
                    }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = Aj.bg, contentColor = Aj.label) {
                    Box(Modifier.fillMaxSize()) {
                        // pendingSearch is set only by searchOrAsk while navigating; confirming
                        // publishes the query to Navigation.searchRequest and dismissing drops it.
                        // The dialog shows at most 80 characters.
                        pendingSearch?.let { query ->
                            AlertDialog(
                                onDismissRequest = { pendingSearch = null },
                                confirmButton = {
                                    TextButton(onClick = {
                                        pendingSearch = null
                                        Navigation.searchRequest.value = query
                                    }) { Text(stringResource(R.string.share_search_yes)) }
                                },
                                dismissButton = {
                                    TextButton(onClick = { pendingSearch = null }) {
                                        Text(stringResource(R.string.geo_replace_no))
                                    }
                                },
                                title = { Text(stringResource(R.string.share_search_title)) },
                                text = { Text(stringResource(R.string.share_search_text, query.take(80))) },
                            )
                        }
                        // Confirming calls replaceDestination on the active route rather than
                        // setDestination; dismissing keeps the current route.
                        pendingGeo?.let { hit ->
                            AlertDialog(
                                onDismissRequest = { pendingGeo = null },
                                confirmButton = {
                                    TextButton(onClick = {
                                        pendingGeo = null
                                        Navigation.replaceDestination(hit)
                                    }) { Text(stringResource(R.string.geo_replace_yes)) }
                                },
                                dismissButton = {
                                    TextButton(onClick = { pendingGeo = null }) {
                                        Text(stringResource(R.string.geo_replace_no))
                                    }
                                },
                                title = { Text(stringResource(R.string.geo_replace_title)) },
                                text = { Text(stringResource(R.string.geo_replace_text, hit.name.take(80))) },
                            )
                        }
                        if (!locationGranted) {
                            PermissionScreen(permissionsAsked) { onPermissionButton() }
                        } else {
                            // The map receives the tab setter, which is how the panel tabs are
                            // opened.
                            MapScreen({ tab = it })
                            AnimatedVisibility(
                                visible = tab != 0,
                                enter = slideInHorizontally { -it } + fadeIn(),
                                exit = slideOutHorizontally { -it } + fadeOut(),
                            ) {
                                // Keeps showing the last tab while the panel slides out.
                                var shownTab by remember { mutableIntStateOf(tab) }
                                // For example, when the panel closes from tab 3, tab becomes 0 but
                                // shownTab stays 3, so BridgesScreen keeps showing during the exit
                                // animation.
                                if (tab != 0) shownTab = tab
                                // While the panel is shown, Back closes it instead of leaving the
                                // activity.
                                BackHandler { tab = 0 }
                                // Tabs 1 and 3 have their own screens; tab 2 and every other value
                                // show settings.
                                when (shownTab) {
                                    1 -> DiagnosticsScreen({ tab = 0 })
                                    3 -> BridgesScreen({ tab = 0 })
                                    else -> SettingsScreen({ tab = 0 }) { NavDataSection() }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs for intents delivered to an existing instance, so a link opened while the app is up
        // goes through the same parsing.
        handleGeoIntent(intent)
    }

    /** Handles geo: links, map URLs and shared text from other apps. Links that need resolving
     *  are read off the main thread by [LinkResolver], then parsed as a point or a query. */
    private fun handleGeoIntent(intent: Intent?) {
        if (intent == null) return
        // For VIEW, geo: URIs pass their scheme-specific part to sharedFromGeo and any other URI
        // goes to parseShared as a string. For SEND, the subject and text become two lines, and a
        // missing extra is skipped.
        val shared: Shared? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data?.let {
                if (it.scheme == "geo") it.schemeSpecificPart?.let(::sharedFromGeo)
                else parseShared(it.toString())
            }
            Intent.ACTION_SEND -> {
                val text = listOf(intent.getStringExtra(Intent.EXTRA_SUBJECT),
                    intent.getStringExtra(Intent.EXTRA_TEXT)).filterNotNull().joinToString("\n")
                parseShared(text)
            }
            else -> null
        }
        // Counted before dispatch, so the map tab comes forward even if the link later resolves to
        // nothing.
        if (shared != null) sharedGen += 1
        when (shared) {
            is Shared.Point -> goTo(shared.lat, shared.lon, shared.label)
            is Shared.Search -> searchOrAsk(shared.text)
            is Shared.Resolve -> {
                Toast.makeText(this, R.string.share_resolving, Toast.LENGTH_SHORT).show()
                // Runs on lifecycleScope, so the work stops if the activity is destroyed. Only the
                // resolve call moves to IO; goTo, searchOrAsk and the Toasts run back on the main
                // thread.
                lifecycleScope.launch {
                    // Any exception from LinkResolver becomes null, which falls through to the
                    // offline branch.
                    val hop = withContext(Dispatchers.IO) { runCatching { LinkResolver.resolve(shared.url) }.getOrNull() }
                    val viaUrl = hop?.let(::mapUrlPoint)
                    when {
                        // The label that travelled with the share wins over the one mapUrlPoint
                        // found in the resolved link.
                        viaUrl != null -> goTo(viaUrl.first, viaUrl.second, shared.fallback ?: viaUrl.third)
                        hop != null && mapUrlQuery(hop) != null -> searchOrAsk(mapUrlQuery(hop)!!)
                        // Nothing reachable or unreadable: search whatever travelled along.
                        else -> {
                            Toast.makeText(this@MainActivity, R.string.share_offline, Toast.LENGTH_LONG).show()
                            shared.fallback?.let(::searchOrAsk)
                        }
                    }
                }
            }
            null -> {}
        }
    }

    /** Searches right away, or asks first while a route is active. */
    private fun searchOrAsk(text: String) {
        // Both outcomes end in Navigation.searchRequest; while navigating, the dialog stands
        // between them.
        if (Navigation.ui.value.navigating) pendingSearch = text else Navigation.searchRequest.value = text
    }

    /**
     * Compose state, so setting either field from goTo or searchOrAsk shows the matching dialog on
     * the next frame.
     */
    private var pendingGeo by mutableStateOf<SearchHit?>(null)
    private var pendingSearch by mutableStateOf<String?>(null)
    private var sharedGen by mutableIntStateOf(0)

    /** Goes to a point, or asks first while a route is active. */
    private fun goTo(lat: Double, lon: Double, label: String?) {
        // A missing label falls back to the nav_point string.
        val hit = pointHit(label ?: getString(R.string.nav_point), lat, lon)
        if (Navigation.ui.value.navigating) pendingGeo = hit else Navigation.setDestination(hit)
    }

    override fun onResume() {
        super.onResume()
        // Covers a grant made in system settings while the app was away, since the result callback
        // never fires for that.
        if (!locationGranted && has(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationGranted = true; permanentlyDenied = false; NavService.start(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Every return to the foreground wakes the service and refreshes whatever is due.
        NavService.wake(this)
        // Paired with onStop, which sets it back to false.
        RegionDownload.setForeground(this, true)
        WifiShare.syncIfDue()
        CellShare.syncIfDue()
        BridgeFeed.refreshIfStale()
        // A null versionName is passed as an empty string, and the last argument tells the check
        // whether any network is available now.
        UpdateCheck.checkIfDue(this, packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            NavHub.prefs.settings.value.updateCheck, netKindNow(this) != NetKind.NONE)
        WifiShare.helloOnce(this)
    }

    override fun onStop() { super.onStop(); RegionDownload.setForeground(this, false) }

    /** What an incoming geo: link means: a point to go to, or a phrase to search. */
    sealed interface GeoLink {
        /**
         * A point keeps the label from the parentheses in q=, which is null when absent or blank.
         */
        data class Point(val lat: Double, val lon: Double, val label: String?) : GeoLink
        data class Search(val text: String) : GeoLink
    }

    companion object {
        /** So fast it cannot be a reading — see [permissionPermanentlyDenied]. */
        private const val INSTANT_DENIAL_MS = 400L
        /** A "lat,lon" pair, as in geo:LAT,LON or q=LAT,LON. */
        private val PAIR = Regex("(-?\\d+(?:\\.\\d+)?),\\s*(-?\\d+(?:\\.\\d+)?)")

        /** Strips tags, control characters and runs of whitespace; at most 80 characters. */
        internal fun cleanLabel(s: String): String =
            s.replace(Regex("<[^>]*>"), " ")
                .replace(Regex("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(80)

        /**
         * For example, "0,0?q=33.4,132.6(Cafe)" gives Point(33.4, 132.6, "Cafe"), "50.1,30.2"
         * gives a point without a label, and "0,0?q=coffee%20shop" decodes to Search("coffee
         * shop").
         */
        internal fun parseGeo(spec: String): GeoLink? {
            /** 0,0 means no location; out-of-range values are rejected. */
            fun point(label: String?, m: MatchResult): GeoLink.Point? {
                val lat = m.groupValues[1].toDouble()
                val lon = m.groupValues[2].toDouble()
                // For example, 91.0,10.0 and 0,0 both return null, letting the caller try the next
                // source.
                if ((lat == 0.0 && lon == 0.0) || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
                return GeoLink.Point(lat, lon, label)
            }

            // geo:0,0?q=33.4,132.6(Label) — the pair in q= wins over the map's default view.
            val q = Regex("[?&]q=([^&]*)").find(spec)?.groupValues?.get(1)
                ?.let { raw -> runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw) }
            // The label is the first parenthesised part of q; it is cleaned, and a blank label
            // becomes null.
            val label = q?.let { Regex("\\(([^)]*)\\)").find(it)?.groupValues?.get(1) }
                ?.let { cleanLabel(it) }?.takeIf { it.isNotBlank() }
            q?.let { PAIR.find(it) }?.let { point(label, it) }?.let { return it }
            // Falls back to the pair before '?'. A 0,0 there is rejected, which lets
            // geo:0,0?q=text reach the text search.
            PAIR.find(spec.substringBefore('?'))?.let { point(label, it) }?.let { return it }
            // A query that is not a pair is searched as text.
            return q?.replace(Regex("\\([^)]*\\)"), " ")?.let { cleanLabel(it) }
                ?.takeIf { it.isNotBlank() }?.let(GeoLink::Search)
        }
    }
}
