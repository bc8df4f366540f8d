/*
 * Runs the navigation hub's main loop, which repeats until its coroutine is cancelled. Each pass
 * waits a tick interval, advances the engine and publishes its state. It then derives guidance and
 * updates diagnostics and logs. On match ticks it also feeds map, sign and transition measurements
 * back into the engine. Much of the state it reads and writes lives in NavHub and Navigation. Its
 * counter tickN sets the strides: diagnostics and step-length saving every 25 ticks, recorder
 * flushes every 50, and map matching every third tick or every tick in power save.
 */
package ua.zalneria.nav.engine

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import java.util.Locale
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.landmarks.SignMatcher
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.replay.MeasurementCodec
import ua.zalneria.core.route.MapMatcher
import ua.zalneria.nav.data.Prefs

/**
 * Formats with one decimal using Locale.ROOT and then swaps the point for a comma, so 12.34 gives
 * "12,3" and null gives a dash.
 */
private fun formatSpeed(d: Double?): String =
    if (d != null) String.format(Locale.ROOT, "%.1f", d).replace('.', ',') else "—"

/**
 * Tick interval: a third of a second, so that map matching on every third tick runs once a second;
 * a second in power save (matching then runs every tick) and after 30 s standing, unless navigating.
 */
internal fun tickMs(powerSave: Boolean, navigating: Boolean, stillSinceMs: Long?, now: Long): Long =
    if (!navigating && (powerSave || (stillSinceMs != null && now - stillSinceMs >= 30_000L))) 1_000L else 333L

/** A pack switch waits for a stop while navigating: 5 s standing. */
internal fun switchAtStopNow(navigating: Boolean, packAtStop: String?, stillSinceMs: Long?, now: Long): Boolean =
    packAtStop != null && (!navigating || (stillSinceMs != null && now - stillSinceMs >= 5_000L))

/**
 * tickN counts completed passes and is compared before it is incremented, so the first pass (tickN
 * 0) runs every strided step.
 */
internal suspend fun CoroutineScope.runNavHubTicks(prefs: Prefs) {
    var tickN = 0
    while (isActive) {
        // Інтервал тіку залежить від енергоощадження, навігації та тривалості стояння.
        delay(tickMs(prefs.settings.value.powerSave, Navigation.ui.value.navigating, NavHub.stillSinceMs, SystemClock.elapsedRealtime()))
        // Reads the clock again after the delay, so the tick uses the actual wake time rather than
        // the time the delay was computed.
        val now = SystemClock.elapsedRealtime()
        val s = NavHub.engine.tick(now)
        NavHub._state.value = s
        // Момент, відколи швидкість нижча за 0,5 м/с; у русі — null.
        val sp = s.speedMps
        // A null speed counts as standing, and the earliest standing time is kept, so a speed of
        // 0.2 m/s at 10 000 ms and again at 15 000 ms leaves stillSinceMs at 10 000 until the
        // speed reaches 0.5 m/s.
        NavHub.stillSinceMs = if ((sp ?: 0.0) < 0.5) (NavHub.stillSinceMs ?: now) else null
        // Відкладене перемикання пакета виконується на зупинці.
        if (switchAtStopNow(Navigation.ui.value.navigating, Navigation.packAtStop, NavHub.stillSinceMs, now)) {
            Navigation.switchPackAtStop()
        }
        // Logs the start snapshot once, on the first tick after a request while the hub is
        // running, and clears the flag first.
        if (NavHub.startSnapshotPending && NavHub._running.value) {
            NavHub.startSnapshotPending = false
            NavHub.logStartSnapshot(s)
        }
        run {
            val sh = NavHub.engine.integrity.lastAgcShiftDb
            // Copies the diagnostics only when the shift has changed.
            if (sh != NavHub._diag.value.agcShiftDb) NavHub._diag.update { it.copy(agcShiftDb = sh) }
        }
        val lm = NavHub._androidMapPosition.value
        // Guidance is selected first, and then the tracker derives its road position from the
        // current graph.
        val guidance = selectGuidance(
            s, lm, NavHub.phoneHeading, NavHub.withhold.active,
            NavHub.wifiFixes.fresh(now), NavHub.guidanceMemory,
        ).let { g -> g.copy(roadPosition = NavHub.androidRoadTracker.update(Navigation.graph, g)) }
        NavHub._guidance.value = guidance
        Navigation.updateCameraAlert(prefs.settings.value.cameraAlerts, NavHub._running.value)
        // Дослідницький лог швидкостей: лише під час роботи й не частіше ніж раз на 2 с.
        guidance.speedFromSystem?.let { systemSpeed ->
            if (NavHub._running.value && now - NavHub.speedLogAt >= 2_000) {
                // Updating the timestamp before logging limits this line to one per 2 s, counted
                // from the last logged tick.
                NavHub.speedLogAt = now
                val position = guidance.position
                val mode = s.integrity.state
                NavHub.logEvent(
                    "швидкість із системи: GPS=$mode, довірена=${formatSpeed(s.trustedGnssSpeedMps)}, " +
                    "доплер=${formatSpeed(s.gnssDopplerSpeedMps)}, " +
                    "вік GPS=${formatSpeed(NavHub.lastGnss?.let { ((now - it.t) / 1000.0) })} " +
                    "с, система=${formatSpeed(systemSpeed)}${if (guidance.speedFromSystemEstimated) " (за зміщенням)" else ""}, " +
                    "рушій=${formatSpeed(s.speedMps)}, надійна=${if (position.speedReliable) "так" else "ні"}"
                )
            }
        }
        // The journal returns zero or more lines per tick, and each one is logged.
        for (line in NavHub.guidanceJournal.update(
            guidance,
            NavHub.lastGnss,
            NavHub.androidObservation.value,
            NavHub._running.value,
        )) NavHub.logEvent(line)
        // Під час приховування GNSS — похибка відносно свіжої еталонної позиції.
        if (NavHub.withhold.active) {
            // The reference position counts only if it is younger than 3 s; otherwise the error
            // becomes null.
            val testTruth = NavHub.testTruth?.takeIf { (now - it.t) < 3_000 }
            val testErrorM =
                if (testTruth != null && s.pos != null) Geo.distance(testTruth.pos, s.pos!!) else null
            // testRadiusM is sigma times 2.45, for example 24.5 m for sigma 10 m, and is null when
            // sigma is infinite or NaN.
            NavHub._diag.update {
                it.copy(
                    testDevM = testErrorM,
                    testRadiusM = s.sigmaM.takeIf { sigma -> sigma.isFinite() }?.times(2.45),
                )
            }
        }
        // Dropped-measurement counters are copied every 25 ticks, not every tick.
        if (tickN % 25 == 0) NavHub._diag.update { it.copy(lateDropped = NavHub.engine.lateDropped, inboxDropped = NavHub.inboxDropped) }
        if (s.integrity.state == GnssIntegrity.SUSPICIOUS &&
            s.integrity.reasons.any { it.key in NavHub.REVOKE_KEYS }
        ) {
            // Recent learning is revoked only when integrity is SUSPICIOUS and at least one reason
            // key is in REVOKE_KEYS.
            NavHub.revokeRecentLearning(now)
        }
        // Прив'язка до карти: в енергоощадженні щотіку, інакше кожен третій тік.
        val matchStride =
            if (prefs.settings.value.powerSave) 1 else 3
        if (tickN % matchStride == 0) {
            val matchGraph = Navigation.graph
            // Comparing by identity (!==) rebuilds the matcher whenever a different graph object
            // is loaded, even an equal one.
            if (matchGraph != null && (NavHub.matcher == null || NavHub.matcherGraph !== matchGraph)) {
                NavHub.matcher = MapMatcher(matchGraph)
                NavHub.matcherGraph = matchGraph
            }
            // Рушій перезаякорився — стан матчера більше не відповідає позиції.
            if (s.anchorEpoch != NavHub.lastAnchorEpoch) {
                // Resets whenever the engine's anchor epoch differs from the last one seen, and
                // records the new epoch.
                NavHub.matcher?.reset()
                NavHub.lastAnchorEpoch = s.anchorEpoch
            }
            // Counts as standing if a stationary event was seen within the last 1.5 s.
            val stillConfirmed = now - NavHub.lastStationaryT < 1_500
            // Довірений і не прихований GNSS: орієнтири позицію не коригують.
            val gnssTrusted = s.integrity.state == GnssIntegrity.TRUSTED &&
                !NavHub.withhold.active &&
                !NavHub.withhold.hidden(now)
            // The matcher is passed only while a graph is loaded.
            val mapMeasurements =
                Navigation.onTick(
                    s, guidance, if (matchGraph != null) NavHub.matcher else null,
                    stillConfirmed,
                    gnssTrusted,
                )
            // Speaks from the guidance position when there is one, otherwise from the raw engine
            // state.
            VoiceGuide.onTick((NavHub._guidance.value?.position ?: s), s.integrity.state)
            // Each measurement goes to the engine first and is then recorded as a DER line.
            // runCatching keeps a recorder failure from stopping the tick.
            mapMeasurements.forEach { der ->
                NavHub.engine.process(der)
                NavHub.recorder?.let { rec ->
                    runCatching {
                        rec.write("DER|" + MeasurementCodec.encode(der)); rec.write("\n")
                    }
                }
                if (der is LandmarkFix && der.kind == "roundabout") {
                    NavHub.logEvent("орієнтир: ${NavHub.matcher?.debugTransition}")
                }
            }
            if (matchGraph != null &&
                (NavHub.signMatcher == null || NavHub.signMatcherGraph !== matchGraph)
            ) {
                // Rebuilt on a graph change, the same way as the map matcher.
                NavHub.signMatcher = SignMatcher(matchGraph)
                NavHub.signMatcherGraph = matchGraph
            }
            // Спершу розпізнані вивіски, потім переходи на карті.
            while (true) {
                // Drains the queue. While GNSS is trusted, signs are still removed but are neither
                // matched nor logged.
                val signText = NavHub.pendingSigns.poll() ?: break
                val sign = if (gnssTrusted) null else NavHub.signMatcher?.onText(s, signText.t, signText.text)
                if (sign == null) continue
                NavHub.engine.process(sign)
                val sg = NavHub.signMatcher?.debug
                NavHub.logEvent("орієнтир: $sg" + " → прив'язка σ=%.0f м".format(sign.sigmaM))
            }
            while (true) {
                // Every queued transition is logged, but it is matched and processed only while a
                // graph is loaded and GNSS is not trusted.
                val transition = NavHub.pendingTransitions.poll() ?: break
                val tr = if (matchGraph != null && !gnssTrusted) NavHub.matcher?.onTransition(s, transition) else null
                val tl = NavHub.matcher?.debugTransition ?: "немає карти"
                NavHub.logEvent("орієнтир на карті: " + tl + (tr?.let { " → прив'язка σ=%.0f м".format(it.sigmaM) } ?: ""))
                if (tr != null) NavHub.engine.process(tr)
            }
        }
        // Incremented after all strided checks, so the step length is persisted and the recorder
        // flushed when tickN reaches 25, 50 and so on.
        tickN++
        if (tickN % 25 == 0) NavHub.persistStepLength()
        // Періодично скидаємо буфер запису на диск.
        if (tickN % 50 == 0) NavHub.recorder?.flush()
    }
}
