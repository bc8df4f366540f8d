/*
 * Keeps the state of AnimationRunner.run across suspensions. invokeSuspend stores the resumed
 * result, sets the sign bit of label, and calls run again with this continuation, which reads its
 * fields back.
 */
package app.animation

import app.coroutines.impl.ContinuationImpl
import functions.InBuiltinCheck

class SuspendStateMachine(completion: app.coroutines.Continuation<Any?>?) : ContinuationImpl(completion) {
    var owner: AnimationState<*, *>? = null
    var job: AnimationJob? = null
    var callback: InBuiltinCheck<Any?, Any?>? = null
    var ref: kotlin.jvm.internal.w_2? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return AnimationRunner.run(null, null, 0, null, this)
    }
}
