package ua.zalneria.core

/** A message for the user: its [key] picks the text, and [args] fill it in. */
class Msg(val key: Key, vararg args: Any?) {
    val args: List<Any?> = args.toList()

    override fun equals(other: Any?) = other is Msg && other.key == key && other.args == args
    override fun hashCode() = 31 * key.hashCode() + args.hashCode()
    override fun toString() = if (args.isEmpty()) key.name else "$key$args"

    enum class Key {
        NO_FIXES, NO_FIXES_FOR, SATS, EARLIER, MOCK, JUMP, UNREACHABLE, DIVERGE_FUSED, DIVERGE_RADIO,
        OUT_OF_REGION, CLOCK, CN0_UNIFORM, AGC, FEW_SATS, WEAK_CN0, ACCURACY, ACCEPTED_AFTER, HOLD,
        PROBATION, MOTION_MODE, HANDLING, MOTION_ASSUMED, GNSS_STATE, NAV_MODE, SKY, START_GNSS,
        START_RADIO, MANUAL, REANCHOR,
    }
}
