package ua.zalneria.nav.engine

import kotlinx.coroutines.flow.update

/**
 * Enables/disables TEST mode: GNSS is not used for navigation, it is only recorded.
 * Switching ON forgets the last GNSS fix and discards the GNSS fixes pending in the
 * engine buffer from the given mark on.
 */
internal fun setTestMode(on: Boolean, mark: Long) {
    if (on) {
        // Only on switch-on; switching off keeps lastGnss unchanged.
        NavHub.lastGnss = null
        val dropped = NavHub.engine.dropPendingGnss(mark)
        if (dropped > 0)
            NavHub.logEvent("ТЕСТ: з буфера рушія прибрано GNSS-замірів: $dropped")
    }
    // The test truth is reset on every switch.
    NavHub.testTruth = null

    // The "I|mark|1/0" line is written only while recording; write errors are swallowed.
    NavHub.recorder?.let { w ->
        try { w.write("I|$mark|${if (on) 1 else 0}\n") } catch (e: Throwable) {}
    }
    // The test deviation and radius are cleared on both switches.
    NavHub._diag.update { it.copy(testMode = on, testDevM = null, testRadiusM = null) }
    NavHub.logEvent(
        if (on) "ТЕСТ: GNSS не використовується навігацією (лише запис)"
        else "ТЕСТ вимкнено: GNSS знову використовується"
    )
}
