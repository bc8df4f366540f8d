@file:JvmName("RouteKt")

package ua.zalneria.core.route

private const val TURN_SIGMAS = 2.0
private const val TURN_MIN_DEG = 25.0
private const val TURN_MAX_DEG = 155.0
private const val TURN_SAME_M = 12.0

/**
 * These sets act as the arrows toward the other side in the fallback: LEFT_ARROWS for right
 * maneuvers and RIGHT_ARROWS for left ones.
 */
private val LEFT_ARROWS = setOf("left", "slight_left", "sharp_left", "merge_to_left")
private val RIGHT_ARROWS = setOf("right", "slight_right", "sharp_right", "merge_to_right")

/**
 * Marks the lanes that fit maneuver [type]. If some lanes have arrows agreeing with the
 * maneuver, turns mark the first contiguous run of them scanning from the turn's side,
 * and other maneuvers mark all of them. Otherwise slight/keep/exit maneuvers mark the
 * through lanes, preferring those without arrows toward the other side. [lanes] is
 * returned unchanged when that fallback would mark nothing or everything.
 */
fun markLanesFor(lanes: List<Lane>, type: ManeuverType): List<Lane> {
    if (lanes.isEmpty()) return lanes

    // Arrow tokens that agree with this maneuver; "none" counts as a through lane.
    val agree = when (type) {
        ManeuverType.LEFT, ManeuverType.SHARP_LEFT -> setOf("left", "sharp_left")
        ManeuverType.SLIGHT_LEFT, ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT -> setOf("slight_left", "left")
        ManeuverType.RIGHT, ManeuverType.SHARP_RIGHT -> setOf("right", "sharp_right")
        ManeuverType.SLIGHT_RIGHT, ManeuverType.KEEP_RIGHT, ManeuverType.EXIT_RIGHT -> setOf("slight_right", "right")
        ManeuverType.UTURN -> setOf("reverse")
        else -> setOf("through", "none")
    }
    // A lane with null arrows never matches.
    val matched = lanes.map { it.arrows?.any { arrow -> arrow in agree } == true }
    if (matched.isNotEmpty() && matched.any { it }) {
        // Turns take the first contiguous run of agreeing lanes, scanning from the turn's side.
        val turnSide = type in setOf(
            ManeuverType.LEFT, ManeuverType.SHARP_LEFT, ManeuverType.SLIGHT_LEFT,
            ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT, ManeuverType.UTURN,
        )
        val turnRightSide = type in setOf(
            ManeuverType.RIGHT, ManeuverType.SHARP_RIGHT,
            ManeuverType.SLIGHT_RIGHT, ManeuverType.KEEP_RIGHT, ManeuverType.EXIT_RIGHT,
        )
        val chosen = BooleanArray(lanes.size)
        if (turnSide || turnRightSide) {
            var open = false
            // Left maneuvers and UTURN scan from index 0, right ones from the last index.
            val indices: Iterable<Int> = if (turnSide) lanes.indices.toList() else lanes.indices.reversed()
            for (index in indices) {
                // The run ends at the first non-matching lane after a match: matched [T,T,F,T] on
                // a left turn marks lanes 0 and 1 only.
                if (matched[index]) { chosen[index] = true; open = true }
                else if (open) break
            }
        } else {
            lanes.indices.forEach { index -> chosen[index] = matched[index] }
        }
        // Every lane is rebuilt, so earlier marks not chosen here are dropped.
        return lanes.mapIndexed { index, lane -> Lane(lane.arrows, chosen[index]) }
    }

    // No agreeing lane: only slight/keep/exit maneuvers fall back to the through lanes,
    // preferring those without arrows toward the other side.
    val validTokens = when (type) {
        ManeuverType.SLIGHT_RIGHT, ManeuverType.KEEP_RIGHT, ManeuverType.EXIT_RIGHT -> LEFT_ARROWS
        ManeuverType.SLIGHT_LEFT, ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT -> RIGHT_ARROWS
        else -> return lanes
    }
    // Through lanes carry "through" or "none"; null arrows never count.
    var flags = BooleanArray(lanes.size) { i -> lanes[i].arrows?.any { it == "through" || it == "none" } == true }
    // KEEP_RIGHT with lanes [through,left], [through], [through] keeps lanes 1 and 2.
    val nonThrough = BooleanArray(lanes.size) { i ->
        flags[i] && lanes[i].arrows?.any { it in validTokens } != true
    }
    // If every through lane also points the other way, all through lanes stay marked.
    if (nonThrough.any { it }) flags = nonThrough
    if (flags.isEmpty() || !flags.any { it }) return lanes
    // Every lane marked: leave the lanes as they are.
    if (!flags.any { !it }) return lanes
    return lanes.mapIndexed { i, l -> Lane(l.arrows, flags[i]) }
}
