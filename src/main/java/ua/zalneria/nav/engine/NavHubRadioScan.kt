/*
 * Forwards a home-network radio scan time to the engine's integrity monitor.
 */
package ua.zalneria.nav.engine

internal suspend fun onRadioScanHome(t: Long) {
    NavHub.engine.integrity.onHomeNetwork(t)
}
