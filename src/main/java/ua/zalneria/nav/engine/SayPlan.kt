/*
 * Sealed three-case result; only Missing carries data, a list of string ids.
 */
package ua.zalneria.nav.engine

sealed interface SayPlan {
    object Play : SayPlan
    class Missing(val ids: List<String>) : SayPlan
    object Stale : SayPlan
}
