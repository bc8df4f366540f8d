package ua.zalneria.nav.engine

/**
 * The latch around [lanesShown]: once shown, the lane bar stays until the key changes.
 */
internal class LanesLatch {
    private var key: Any? = null
    private var shown = false
    private var road = VoiceRoad.CITY
    fun update(key: Any?, distanceM: Double, leadDistanceM: Double, speedMps: Double?, road: VoiceRoad? = null): Boolean {
        // Keys are compared by identity, so an equal but distinct key still resets the latch.
        if (key !== this.key) {
            this.key = key
            shown = false
            // Without a known road class, travel at 70 km/h or more counts as highway.
            this.road = road ?: if ((speedMps ?: 0.0) >= 19.444444444444443)
                VoiceRoad.HIGHWAY else VoiceRoad.CITY
        }
        // An unknown or negative distance hides the bar.
        if (!distanceM.isFinite() || distanceM < 0) { shown = false; return false }
        // Once shown, the bar stays until the key changes or the distance becomes invalid. The
        // road class is fixed for the whole key.
        if (!shown && lanesShown(distanceM, leadDistanceM, this.road)) shown = true
        return shown
    }
}
