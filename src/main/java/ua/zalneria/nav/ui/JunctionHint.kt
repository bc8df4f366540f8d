/*
 * Sorts route maneuvers for junction hints: one predicate flags right-side turns, and a mapper
 * turns a maneuver plus optional position range into a wording kind and count.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.route.ManeuverType

fun isRightTurn(type: ManeuverType): Boolean =
    type == ManeuverType.RIGHT
        || type == ManeuverType.SLIGHT_RIGHT
        || type == ManeuverType.SHARP_RIGHT
        || type == ManeuverType.KEEP_RIGHT
        || type == ManeuverType.EXIT_RIGHT

/**
 * Branches run in order, so KEEP_RIGHT with position 3..3 still gives RANGE with 0.
 */
fun junctionWording(type: ManeuverType, position: IntRange?): Pair<JunctionKind, Int> = when {
    type == ManeuverType.DEPART -> Pair(JunctionKind.DEPART, 0)
    type == ManeuverType.ROUNDABOUT -> Pair(JunctionKind.ROUNDABOUT, 0)
    type == ManeuverType.EXIT_LEFT || type == ManeuverType.EXIT_RIGHT ->
        Pair(JunctionKind.EXIT, 0)
    type == ManeuverType.KEEP_LEFT || type == ManeuverType.KEEP_RIGHT ->
        Pair(JunctionKind.RANGE, 0)
    position == null -> Pair(JunctionKind.RANGE, 0)
    // A first of 0 or 1 both give NEAREST with count 1.
    position.first == position.last && position.first <= 1 -> Pair(JunctionKind.NEAREST, 1)
    // A single position above 1 becomes the count, e.g. 3..3 gives NTH with 3.
    position.first == position.last -> Pair(JunctionKind.NTH, position.first)
    else -> Pair(JunctionKind.SOON, 0)
}
