/*
 * Produces a value by kind: kind 0 reports whether the host is still busy, and any other kind
 * returns the host's compute() result.
 */
package app.animation

import functions.Producer
import runtime.LongRecord
import snapshots.SnapshotRecords

class ConditionSupplier(val state: EffectHost, val kind: Int) : Producer<Any?> {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Busy when target differs from current, when the readable start-time record holds
            // anything other than Long.MIN_VALUE, or when pending is true.
            val e = state.startTime
            (state.target.value != state.current()
                    || (SnapshotRecords.readable(e.firstRecord, e) as LongRecord).value != Long.MIN_VALUE)
                    || state.pending.value as Boolean
        }
        else -> state.compute()
    }
}
