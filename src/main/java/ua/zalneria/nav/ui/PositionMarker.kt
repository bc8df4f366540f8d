/*
 * Animates the current-position marker on a MapLibre GeoJsonSource. Each moveTo call waits on
 * frames with withFrameNanos and rewrites the source every frame until the move ends. MarkerMotion
 * handles position easing, while rotation is tweened here along the shortest arc over 360 ms. The
 * fields persist between calls, so each call continues from the last drawn position and angle.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.withFrameNanos
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.geo.LatLon

/**
 * Маркер поточної позиції: плавно переносить його до нової цілі й доповертає до нового курсу,
 * перемальовуючи джерело щокадру, доки рух не завершиться.
 */
internal class PositionMarker {
    /**
     * This is the last manual epoch seen. A target with a different epoch is moved to without
     * easing.
     */
    private var manualEpoch: Int? = null
    /**
     * The shown* fields hold the last target passed to markerNeedsUpdate, which lets repeated
     * calls return early.
     */
    private var shownPos: LatLon? = null
    private var targetBearing: Double? = null
    /**
     * This is the currently drawn angle in degrees. It is never normalized, so it can drift past
     * 360.
     */
    private var rotation: Double = 0.0
    private var rotationFrom: Double = 0.0
    private var rotationDelta: Double = 0.0
    private var rotationStarted: Long = 0L
    private var shownBearing: Double? = null
    private var shownMode: NavMode? = null
    private val motion = MarkerMotion()

    suspend fun moveTo(src: GeoJsonSource, target: MarkerTarget?, drawExact: (LatLon, Int) -> Unit) {
        // A null target clears the marker and all state. rotationFrom keeps the last angle so the
        // next tween starts from it.
        if (target == null) {
            shownPos = null; shownBearing = null; shownMode = null; motion.clear()
            manualEpoch = null; targetBearing = null; rotationFrom = rotation; rotationDelta = 0.0
            src.setGeoJson(EMPTY); return
        }
        // This is non-null only for an epoch not seen before, so repeating the same epoch does not
        // jump again.
        val teleportEpoch = target.manualEpoch?.takeIf { it != manualEpoch }
        if (teleportEpoch == null && !markerNeedsUpdate(shownPos, shownBearing, shownMode,
                target.pos, target.bearing, target.mode)) return
        shownPos = target.pos; shownBearing = target.bearing; shownMode = target.mode
        var frame = withFrameNanos { it / 1_000_000 }
        target.manualEpoch?.let { manualEpoch = it }
        // When retarget returns a value, drawExact gets the exact target and that value cut to
        // Int.
        motion.retarget(target.pos, frame, target.measuredAt, teleportEpoch != null)
            ?.let { drawExact(target.pos, it.toInt()) }
        // A changed bearing restarts the tween from the angle drawn right now, even mid-turn.
        if (targetBearing != target.bearing) {
            targetBearing = target.bearing
            rotationFrom = rotation
            rotationStarted = frame
            // This gives the signed shortest turn in [-180, 180). From 350 to 10:
            // (10-350+540)=200, then 200-180=+20. From 10 to 350 the result is -20. The second
            // modulo keeps negative sums in range, and a null bearing means no turn.
            rotationDelta = target.bearing?.let { ((it - rotation + 540.0) % 360.0 + 360.0) % 360.0 - 180.0 } ?: 0.0
        }
        while (true) {
            // This is the fraction of the 360 ms turn that has elapsed, clamped to [0, 1].
            val p = ((frame - rotationStarted) / 360.0).coerceIn(0.0, 1.0)
            rotation = rotationFrom + rotationDelta * p
            val now = motion.positionAt(frame)
            val f = Feature.fromGeometry(Point.fromLngLat(now.lon, now.lat))
            // A missing bearing gets a dedicated icon, and otherwise markerImage picks the icon by
            // mode.
            f.addStringProperty("icon",
                if (target.bearing == null) "position-unknown-bearing" else markerImage(target.mode))
            f.addNumberProperty("bearing", rotation)
            src.setGeoJson(f)
            // The loop stops once motion is idle and the turn is either absent or complete.
            if (!motion.isMoving(frame) && (rotationDelta == 0.0 || p >= 1.0)) break
            // Cancelling the coroutine ends the loop at this suspension point.
            frame = withFrameNanos { it / 1_000_000 }
        }
    }
}
