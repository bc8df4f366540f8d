/*
 * Packs thirteen numbered coroutine bodies (stateId 0 to 12) and a fallback body (used by stateId
 * 13 and any other value) into one two-argument suspend lambda. A call to invoke first goes
 * through create, which builds a fresh instance carrying the same captured values and sometimes
 * stores the invoke argument in spill2. It then runs invokeSuspend, which picks the body by
 * stateId and uses label to know where to continue after a suspension. The spill fields hold both
 * the captured inputs and any values a body must keep across a suspension, so each instance serves
 * one run only. Resuming an instance whose label its body never set throws IllegalStateException.
 */
package app.animation

import android.content.Context
import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import e0.b3_2
import e0.d3_2
import e0.o2_2
import h1.w2_2
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import x2.s2

/**
 * Several suspend lambdas sharing one class; [stateId] selects the body that runs.
 */
class MultiCaseSuspendLambda(
    @JvmField var spill2: Any?,
    @JvmField var spill3: Any?,
    @JvmField var spill4: Any?,
    @JvmField val spill1: Any?,
    completion: u6.c_2?,
    @JvmField val stateId: Int
) : w6.i_2(2, completion), e7.e_2 {

    /**
     * Resume point of the running body: 0 on first entry, and set to a body-specific number just
     * before each call that may suspend, so the next invokeSuspend continues after that call.
     */
    @JvmField
    var label = 0

    /**
     * Builds a stateId 7 instance with owner in spill1; spill2 is filled later by create with the
     * invoke argument.
     */
    constructor(owner: d3_2, completion: u6.c_2?) : this(null, null, null, owner, completion, 7)

    /**
     * Builds a stateId 11 instance with factory in spill3, current in spill4 and block in spill1;
     * create puts the invoke argument in spill2.
     */
    constructor(factory: e7.c_2, current: AtomicReference<*>, block: e7.e_2, completion: u6.c_2?) :
        this(null, factory, current, block, completion, 11)

    /**
     * Leaves spill2 null; create uses this form for states whose spill2 is either the invoke
     * argument, set right after, or only a slot for values kept across suspension.
     */
    constructor(spill3: Any?, spill4: Any?, spill1: Any?, completion: u6.c_2?, stateId: Int) :
        this(null, spill3, spill4, spill1, completion, stateId)

    /**
     * Leaves spill2 and spill3 null, so only spill4 and spill1 carry captured values.
     */
    constructor(spill4: Any?, spill1: Any?, completion: u6.c_2?, stateId: Int) :
        this(null, null, spill4, spill1, completion, stateId)

    /**
     * Builds a stateId 13 instance with owner in spill4 and block in spill1, leaving spill2 and
     * spill3 as empty slots for suspension.
     */
    constructor(owner: z0.p_2, block: e7.e_2, completion: u6.c_2?) : this(null, null, owner, block, completion, 13)

    /**
     * Gives each run its own instance, so label and spills start fresh while the receiver keeps
     * its captured values for later calls. For example, stateId 3 copies spill3, spill4 and spill1
     * and puts value in spill2, while states 0, 5, 6, 9 and 12 copy spill2 unchanged and ignore
     * value.
     */
    override fun create(value: Any?, completion: u6.c_2): u6.c_2 {
        when (stateId) {
            0 -> return MultiCaseSuspendLambda(spill2, spill3, spill4, spill1, completion, 0)
            1 -> {
                val lambda = MultiCaseSuspendLambda(spill4, spill1, completion, 1)
                lambda.spill2 = value
                return lambda
            }
            // State 2 drops spill2 and spill3: its body only writes them before suspending, so
            // stale values are not needed.
            2 -> return MultiCaseSuspendLambda(spill4, spill1, completion, 2)
            3 -> {
                val lambda = MultiCaseSuspendLambda(spill3, spill4, spill1, completion, 3)
                lambda.spill2 = value
                return lambda
            }
            4 -> {
                val lambda = MultiCaseSuspendLambda(spill3, spill4, spill1, completion, 4)
                lambda.spill2 = value
                return lambda
            }
            5 -> return MultiCaseSuspendLambda(spill2, spill3, spill4, spill1, completion, 5)
            6 -> return MultiCaseSuspendLambda(spill2, spill3, spill4, spill1, completion, 6)
            7 -> {
                // Casts spill1 back to d3_2; a spill1 of another type ends in ClassCastException
                // here instead of inside the body.
                val lambda = MultiCaseSuspendLambda(spill1 as d3_2, completion)
                lambda.spill2 = value
                return lambda
            }
            8 -> {
                val lambda = MultiCaseSuspendLambda(spill3, spill4, spill1, completion, 8)
                lambda.spill2 = value
                return lambda
            }
            9 -> return MultiCaseSuspendLambda(spill2, spill3, spill4, spill1, completion, 9)
            10 -> {
                val lambda = MultiCaseSuspendLambda(spill3, spill4, spill1, completion, 10)
                lambda.spill2 = value
                return lambda
            }
            11 -> {
                // Goes back through the typed constructor, so every captured value is cast to its
                // expected type before the new run starts.
                val lambda = MultiCaseSuspendLambda(
                    spill3 as e7.c_2,
                    spill4 as AtomicReference<*>,
                    spill1 as e7.e_2,
                    completion
                )
                lambda.spill2 = value
                return lambda
            }
            12 -> return MultiCaseSuspendLambda(spill2, spill3, spill4, spill1, completion, 12)
            else -> return MultiCaseSuspendLambda(spill4 as z0.p_2, spill1 as e7.e_2, completion)
        }
    }

    /**
     * p2 must be a u6.c_2 or the cast throws ClassCastException; p1 goes to create. The new
     * instance then starts at label 0 with q6.p_2.a as its incoming result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = create(p1, p2 as u6.c_2) as MultiCaseSuspendLambda
        when (stateId) {
            1, 4, 10 -> {
                // these bodies only suspend or throw, so their result is discarded
                lambda.invokeSuspend(q6.p_2.a)
                return v6.a_2.COROUTINE_SUSPENDED
            }
            else -> return lambda.invokeSuspend(q6.p_2.a)
        }
    }

    /**
     * Each branch checks label: 0 means first entry, any value the branch sets itself means it is
     * resuming, and any other value throws IllegalStateException. A branch returns
     * COROUTINE_SUSPENDED to pause and is entered again with the resume value in result.
     */
    public override fun invokeSuspend(result: Any?): Any? {
        val unit: Any? = q6.p_2.a
        // spill1 is a val, so captured stays the same for the whole run and is never used as a
        // suspension slot.
        val captured = spill1
        when (stateId) {
            0 -> {
                // State 0 keeps controller in spill3, the key in spill2, a state holder in spill4
                // and a callback holder in spill1.
                val controller = spill3 as d_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    // When the key already equals controller.e.value, the body ends at once: no
                    // d_2.c call and no callback.
                    if (spill2 == controller.e.value) {
                        return unit
                    }
                    val target = spill3 as d_2
                    val key = spill2
                    val stateHolder: w2_2 = spill4 as h1.e1_2
                    i_2.a
                    val stateValue = stateHolder.value as n_2
                    // label is set before the call so that, if d_2.c suspends, resuming at label 1
                    // skips straight to the callback step.
                    label = 1
                    if (d_2.c(target, key, stateValue, null, this, 12) === suspended) {
                        return suspended
                    }
                }
                // Reached either right after d_2.c returns or on resume at label 1, so the
                // callback runs once per run that did not exit early.
                val callbackHolder: w2_2 = captured as h1.e1_2
                i_2.a
                val callback = callbackHolder.value as e7.c_2?
                if (callback != null) {
                    // The callback is read from the holder at this point, not at start, so a
                    // callback swapped in while d_2.c was suspended is the one used.
                    callback.invoke(controller.d())
                }
                return unit
            }
            // State 1 keeps scope in spill2, the scale holder in spill3, a state holder in spill4
            // and owner in spill1; it loops until a suspension, and invoke discards its result.
            1 -> {
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val scale: kotlin.jvm.internal.t
                val scope: o7.u_2
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        scale = spill3 as kotlin.jvm.internal.t
                        scope = spill2 as o7.u_2
                        androidx.room.r0_2.z(result)
                    } else {
                        scale = spill3 as kotlin.jvm.internal.t
                        scope = spill2 as o7.u_2
                        androidx.room.r0_2.z(result)
                        // When resumed after the frame call and scale.d is 0.0f, the body waits
                        // for the flow built from k0_2 to meet predicate l0_2 before looping
                        // again; at label 2 it skips that wait and loops directly.
                        if (scale.d == 0.0f) {
                            val source = k0_2(0, scope)
                            val producer = androidx.lifecycle.i0_2(source, null)
                            val flow = a6.t(producer)
                            val predicate = l0_2(2, null)
                            spill2 = scope
                            spill3 = scale
                            label = 2
                            if (r7.b0_2.i(flow, predicate, this) === suspended) {
                                return suspended
                            }
                        }
                    }
                } else {
                    androidx.room.r0_2.z(result)
                    scope = spill2 as o7.u_2
                    // First entry creates the scale holder with d = 1.0f, so the first pass of the
                    // loop does not take the 0.0f wait.
                    scale = kotlin.jvm.internal.t()
                    scale.d = 1.0f
                }
                // Each pass stores scope and scale in the spills and sets label 1 before the frame
                // call, so whichever call suspends, the resume can rebuild both.
                while (true) {
                    val state = spill4 as h1.e1_2
                    val owner = captured as m0_2
                    // A new a_2 is built on each pass from the same state, owner, scale and scope
                    // objects, so changes the callback makes to scale.d are seen by the 0.0f check
                    // below.
                    val frameCallback = a_2(state, owner, scale, scope, 1)
                    spill2 = scope
                    spill3 = scale
                    label = 1
                    if (context.E(x2.p1_2.d) != null) {
                        throw ClassCastException()
                    }
                    // Leaving the loop here only returns COROUTINE_SUSPENDED; the body continues
                    // when resumed at label 1.
                    if (h1.t.t(context).a(frameCallback, this) === suspended) {
                        break
                    }
                    // Same 0.0f wait as on resume, for the case where the frame call returned
                    // without suspending.
                    if (scale.d == 0.0f) {
                        val source = k0_2(0, scope)
                        val producer = androidx.lifecycle.i0_2(source, null)
                        val flow = a6.t(producer)
                        val predicate = l0_2(2, null)
                        spill2 = scope
                        spill3 = scale
                        label = 2
                        if (r7.b0_2.i(flow, predicate, this) === suspended) {
                            break
                        }
                    }
                }
                // The loop has no other exit, so this body's result is always COROUTINE_SUSPENDED
                // or a thrown exception.
                return suspended
            }
            // State 2 takes lock from spill4 and request from spill1, calls g(this) on lock, runs
            // a g0_2 block, and calls b(null) on lock on every exit after that.
            2 -> {
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val mutex: w7.a_2
                val request: r4.a_2
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        // Resuming at label 2 means the block finished or failed while suspended;
                        // b(null) runs in both cases before returning or rethrowing.
                        val lockedMutex = spill2 as w7.a_2
                        try {
                            androidx.room.r0_2.z(result)
                        } catch (e: Throwable) {
                            lockedMutex.b(null)
                            throw e
                        }
                        lockedMutex.b(null)
                        return unit
                    }
                    // Resuming at label 1 means g(this) suspended; request and lock come back from
                    // the spills saved before that call.
                    request = spill3 as r4.a_2
                    mutex = spill2 as w7.a_2
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    val lock = spill4 as w7.c_2
                    request = captured as r4.a_2
                    // Both are saved before g(this) because the locals are gone if the call
                    // suspends.
                    spill2 = lock
                    spill3 = request
                    label = 1
                    if (lock.g(this) === suspended) {
                        return suspended
                    }
                    mutex = lock
                }
                // The try covers only building and starting the block; if o7.w_2.g throws, b(null)
                // runs before rethrowing.
                val outcome = try {
                    val block = androidx.lifecycle.g0_2(request, null, 0)
                    spill2 = mutex
                    // spill3 is cleared because request is not needed after the block is built;
                    // only mutex must survive the label 2 suspension.
                    spill3 = null
                    label = 2
                    o7.w_2.g(block, this)
                } catch (e: Throwable) {
                    mutex.b(null)
                    throw e
                }
                // When the block suspends, b(null) is left for the label 2 resume path.
                if (outcome === suspended) {
                    return suspended
                }
                mutex.b(null)
                return unit
            }
            // State 3 builds a context from the scope's element and the database, runs a captured
            // g0_2 block in it, and passes the outcome to a stored continuation.
            3 -> {
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val continuation: u6.c_2
                val outcome: Any?
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume the continuation comes from spill2, saved before the call, and the
                    // outcome is the raw resume value.
                    continuation = spill2 as u6.c_2
                    androidx.room.r0_2.z(result)
                    outcome = result
                } else {
                    androidx.room.r0_2.z(result)
                    // The !! throws NullPointerException when the scope's d() has no element for
                    // key u6.d_2.d.
                    val element = (spill2 as o7.u_2).d().E(u6.d_2.d)!!
                    val interceptor = element as u6.e_2
                    val database = spill3 as androidx.room.p0_2
                    val transactionElement = androidx.room.b1(interceptor)
                    val transactionContext = s5.s_2.D(interceptor as u6.a_2, transactionElement)
                    val suspendingTransactionContext = database.suspendingTransactionContext
                    // The run context is transactionContext combined through g0 with a t7.u_2
                    // built from it and the database's suspendingTransactionContext.
                    val runContext = transactionContext.g0(t7.u_2(transactionContext, suspendingTransactionContext))
                    continuation = spill4 as o7.g_2
                    val block = captured as androidx.lifecycle.g0_2
                    // The continuation is moved into spill2 so it is still available if o7.w_2.C
                    // suspends.
                    spill2 = continuation
                    label = 1
                    outcome = o7.w_2.C(runContext, block, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                // Both paths end by passing the outcome to the continuation, so the caller waiting
                // on it gets the value whether or not the call suspended.
                continuation.resumeWith(outcome)
                return unit
            }
            // State 4 takes ids from spill4, tracker from spill3, table names from spill1 and the
            // collector from spill2; invoke discards its result.
            4 -> {
                val ids = spill4 as IntArray
                val tracker = spill3 as androidx.room.q1_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val collector: r7.h_2
                var contextResult: Any? = null
                var syncPending = false
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            if (currentLabel != 3) {
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            // Resuming at label 3 always ends in a throw: c3.e_2(0) after z, or
                            // the exception from z; either way tracker.h.b(ids) runs first.
                            try {
                                androidx.room.r0_2.z(result)
                                throw c3.e_2(0)
                            } catch (e: Throwable) {
                                tracker.h.b(ids)
                                throw e
                            }
                        }
                        collector = spill2 as r7.h_2
                        androidx.room.r0_2.z(result)
                    } else {
                        collector = spill2 as r7.h_2
                        androidx.room.r0_2.z(result)
                        // Resuming at label 1 carries the value from m8.b_2.v, which the sync step
                        // below uses as its context.
                        contextResult = result
                        syncPending = true
                    }
                } else {
                    androidx.room.r0_2.z(result)
                    collector = spill2 as r7.h_2
                    // Only when tracker.h.a(ids) returns true does the body fetch a context and
                    // run the h1_2 sync block; otherwise it goes straight to observer
                    // registration.
                    if (tracker.h.a(ids)) {
                        val database = tracker.a
                        spill2 = collector
                        label = 1
                        contextResult = m8.b_2.v(database, false, this)
                        if (contextResult === suspended) {
                            return suspended
                        }
                        syncPending = true
                    }
                }
                // syncPending is true both on first entry after a non-suspending v call and on
                // resume at label 1, so the sync block runs exactly once in either case.
                if (syncPending) {
                    val syncContext = contextResult as u6.h_2
                    val syncBlock = androidx.room.h1_2(tracker, null, 0)
                    spill2 = collector
                    label = 2
                    if (o7.w_2.C(syncContext, syncBlock, this) === suspended) {
                        return suspended
                    }
                }
                // On resume at label 2 the body arrives here directly with the collector rebuilt
                // from spill2.
                try {
                    val emitted = kotlin.jvm.internal.w_2()
                    val source = tracker.i
                    val names = captured as Array<String>
                    // The observer gets a new emitted holder, the collector, the names and ids;
                    // index 0 is the last argument passed to j1_2.
                    val observer = androidx.room.j1_2(emitted, collector, names, ids, 0)
                    // spill2 is cleared since the collector now lives in the observer.
                    spill2 = null
                    label = 3
                    // The return value of n is not checked; this body always returns
                    // COROUTINE_SUSPENDED here, and a later resume goes to label 3.
                    source.n(observer, this)
                    return suspended
                } catch (e: Throwable) {
                    // A failure while building or registering the observer also calls
                    // tracker.h.b(ids) before rethrowing.
                    tracker.h.b(ids)
                    throw e
                }
            }
            // State 5 takes worker from spill2, a name holder from spill3, updater from spill4 and
            // the app context from spill1, and ends with the result of awaiting the update future.
            5 -> {
                val workerName = (spill3 as a6.q_2).c
                val worker = spill2 as r5.t
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val infoResult: Any?
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        // Resuming at label 2 returns the awaited future value as this body's
                        // result.
                        androidx.room.r0_2.z(result)
                        return result
                    }
                    androidx.room.r0_2.z(result)
                    infoResult = result
                } else {
                    androidx.room.r0_2.z(result)
                    // The worker's foregroundInfoAsync value is awaited through s5.f0_2.a; label 1
                    // is set first so a resume lands on the null check.
                    val foregroundInfoAsync: g6.a_2 = worker.foregroundInfoAsync
                    label = 1
                    infoResult = s5.f0_2.a(foregroundInfoAsync, worker, this)
                    if (infoResult === suspended) {
                        return suspended
                    }
                }
                // The awaited value may be null; the body treats that as an error instead of
                // skipping the update.
                val foregroundInfo = infoResult as r5.m_2?
                if (foregroundInfo == null) {
                    // Builds a message of the form "Worker was marked important (<name>) but did
                    // not provide ForegroundInfo" with the name from spill3.
                    val message = q0_2.k(
                        "Worker was marked important (", workerName,
                        ") but did not provide ForegroundInfo"
                    )
                    throw IllegalStateException(message)
                }
                val tag = b6.o_2.a
                // Logged through r5.u_2.d() with tag b6.o_2.a before the update is submitted.
                r5.u_2.d().a(tag, "Updating notification for $workerName")
                val updater = spill4 as b6.p_2
                val appContext = captured as Context
                val id = worker.id
                // The executor is read from updater.a.d and must be an androidx.room.d1_2, or the
                // cast throws.
                val executor = updater.a.d as androidx.room.d1_2
                val update = n0_2(updater, id, foregroundInfo, appContext, 1)
                // The n0_2 update is wrapped with the label "setForegroundAsync" and passed to
                // s5.s_2.r to get the future.
                val future: y3.l_2 = s5.s_2.r(androidx.car.app.utils.a_2(executor, "setForegroundAsync", update))
                label = 2
                // Returns whatever w.a_2.f returns; if that is COROUTINE_SUSPENDED the future's
                // value arrives later at label 2.
                return w.a_2.f(future, this)
            }
            // State 6 copies the scroll-capture rect, calls d3.c_2.a with the session, and hands
            // the converted result to a Consumer in spill1.
            6 -> {
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val captureResult: Any?
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    androidx.room.r0_2.z(result)
                    captureResult = result
                } else {
                    androidx.room.r0_2.z(result)
                    val scrollCapture = spill2 as d3.c_2
                    val session = spill3 as ScrollCaptureSession
                    val rect = spill4 as Rect
                    // The four edges are copied into a new t3.k_2, so later changes to the
                    // platform Rect do not reach the call.
                    val left = rect.left
                    val top = rect.top
                    val right = rect.right
                    val bottom = rect.bottom
                    val area = t3.k_2(left, top, right, bottom)
                    label = 1
                    captureResult = d3.c_2.a(scrollCapture, session, area, this)
                    if (captureResult === suspended) {
                        return suspended
                    }
                }
                // On both paths the result must be a t3.k_2; it is converted through e2.a0_2.w
                // before accept.
                val capturedArea = captureResult as t3.k_2
                (captured as Consumer<Any?>).accept(e2.a0_2.w(capturedArea))
                return unit
            }
            // State 7 loops while o7.w_2.s returns true for the scope's d(), receiving an event
            // from owner.f and passing it with owner.a to d3_2.c; owner.g is set to null on every
            // exit.
            7 -> {
                val owner = captured as d3_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val scope: o7.u_2
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        // Resuming at label 2 only checks the result and then re-enters the loop;
                        // a failure clears owner.g first.
                        scope = spill2 as o7.u_2
                        try {
                            androidx.room.r0_2.z(result)
                        } catch (e: Throwable) {
                            owner.g = null
                            throw e
                        }
                    } else {
                        // Resuming at label 1: the event just arrived, and spill4 holds owner.a as
                        // read before the receive, so d3_2.c gets that earlier value, not a newer
                        // one.
                        val pendingValue = spill4 as o2_2
                        val pendingOwner = spill3 as d3_2
                        scope = spill2 as o7.u_2
                        try {
                            androidx.room.r0_2.z(result)
                            val event = result as b3_2
                            // spill3 and spill4 are cleared before the next call since only scope
                            // is needed after it.
                            spill2 = scope
                            spill3 = null
                            spill4 = null
                            label = 2
                            if (d3_2.c(pendingOwner, pendingValue, event, this) === suspended) {
                                return suspended
                            }
                        } catch (e: Throwable) {
                            owner.g = null
                            throw e
                        }
                    }
                } else {
                    androidx.room.r0_2.z(result)
                    scope = spill2 as o7.u_2
                }
                try {
                    // The check runs before every receive, so once it returns false the loop ends
                    // and owner.g is cleared.
                    while (o7.w_2.s(scope.d())) {
                        val current = owner.a
                        val channel = owner.f
                        spill2 = scope
                        spill3 = owner
                        // owner.a is read once per pass and kept in spill4 so the value paired
                        // with the event is the one seen before suspending.
                        spill4 = current
                        label = 1
                        // label 1 is set first, so if c suspends the event comes back as result on
                        // resume.
                        val received = channel.c(this)
                        if (received === suspended) {
                            return suspended
                        }
                        val event = received as b3_2
                        spill2 = scope
                        spill3 = null
                        spill4 = null
                        label = 2
                        if (d3_2.c(owner, current, event, this) === suspended) {
                            return suspended
                        }
                    }
                } catch (e: Throwable) {
                    owner.g = null
                    throw e
                }
                // Normal loop exit also clears owner.g, so every way out of this body leaves it
                // null.
                owner.g = null
                return unit
            }
            // State 8 handles one command for a state flow in spill4: by ordinal 0 it collects
            // spill3 into the flow, 1 does nothing, 2 resets it to the value in spill1, any other
            // throws c3.e_2(0).
            8 -> {
                val stateFlow = spill4 as r7.k0_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    val ordinal = (spill2 as r7.d0_2).ordinal
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw c3.e_2(0)
                            }
                            // The value from spill1 is cast to Float?; it is compared with the
                            // marker r7.b0_2.a before use.
                            val initialValue: Any? = captured as Float?
                            if (initialValue === r7.b0_2.a) {
                                throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                            }
                            // Sets the flow through i(null, initialValue); for example ordinal 2
                            // with 0.5f passes 0.5f.
                            stateFlow.i(null, initialValue)
                        }
                    } else {
                        val upstream = spill3 as r7.g_2
                        label = 1
                        if (upstream.collect(stateFlow, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return unit
            }
            // State 9 chooses how to start collecting spill3 into the state flow from the strategy
            // in spill2.
            9 -> {
                val upstream = spill3 as r7.g_2
                val stateFlow = spill4 as r7.k0_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                if (currentLabel != 0) {
                    // Labels 1, 3 and 4 each resume after a final call, so the body just ends with
                    // unit.
                    if (currentLabel == 1) {
                        androidx.room.r0_2.z(result)
                        return unit
                    }
                    if (currentLabel != 2) {
                        if (currentLabel != 3 && currentLabel != 4) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        androidx.room.r0_2.z(result)
                        return unit
                    }
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    val strategy = spill2 as r7.h0_2
                    // With strategy r7.e0_2.a the body collects at once and ends.
                    if (strategy === r7.e0_2.a) {
                        label = 1
                        if (upstream.collect(stateFlow, this) === suspended) {
                            return suspended
                        }
                        return unit
                    }
                    // Any strategy other than r7.e0_2.a and r7.e0_2.b gets a command flow that
                    // drives state 8 instances.
                    if (strategy !== r7.e0_2.b) {
                        val countFlow = stateFlow.f()
                        val commands = r7.g0_2(strategy, null)
                        r7.p_2.a
                        val overflow = q7.a_2.SUSPEND
                        val baseContext = u6.i_2.d
                        // The command flow is built from the r7.g0_2 commands and the flow's count
                        // flow f(), with base context u6.i_2.d, -2 and SUSPEND passed as given.
                        val commandFlow = s7.j_2(commands, countFlow, baseContext, -2, overflow)
                        val filter = h1.b2_2(2, 1, null)
                        // The commands pass through a q_2 wrapper with filter h1.b2_2 and then
                        // r7.b0_2.g twice before reaching the handler.
                        val distinctCommands = r7.b0_2.g(r7.b0_2.g(androidx.room.q_2(commandFlow, filter, 2)))
                        // The handler is a state 8 instance with upstream in spill3, stateFlow in
                        // spill4 and the Float? in spill1, so each command is run by the state 8
                        // body.
                        val initialValue = captured as Float?
                        val commandHandler = MultiCaseSuspendLambda(upstream, stateFlow, initialValue, null, 8)
                        label = 4
                        if (r7.b0_2.f(distinctCommands, commandHandler, this) === suspended) {
                            return suspended
                        }
                        return unit
                    }
                    // With strategy r7.e0_2.b the body first waits for the count flow to meet
                    // predicate r7.t, then collects.
                    val countFlow = stateFlow.f()
                    val predicate = r7.t(2, null)
                    label = 2
                    if (r7.b0_2.i(countFlow, predicate, this) === suspended) {
                        return suspended
                    }
                }
                // Reached on first entry after a non-suspending wait or on resume at label 2; both
                // continue to the same collection.
                label = 3
                if (upstream.collect(stateFlow, this) !== suspended) {
                    return unit
                }
                return suspended
            }
            // State 10 runs one block built from the x2.l0_2 in spill2, the callback in spill3 and
            // the two values in spill4 and spill1; invoke discards its result.
            10 -> {
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    val inputScope = spill2 as x2.l0_2
                    val callback = spill3 as e7.c_2
                    val first = spill4 as x0.b_2
                    val second = captured as x0.m_2
                    // The i0_2 block gets the four captured values, null and 7 as its arguments.
                    val block = androidx.lifecycle.i0_2(inputScope, callback, first, second, null, 7)
                    label = 1
                    if (o7.w_2.g(block, this) === suspended) {
                        return suspended
                    }
                }
                // Reached whether o7.w_2.g returned directly or the body resumed at label 1, so
                // this body never ends normally.
                throw c3.e_2(0)
            }
            // State 11 keeps a single current session in the AtomicReference from spill4: it
            // installs a new one, waits for the previous one's job, runs the block with the
            // session value, then clears the reference.
            11 -> {
                val current = spill4 as AtomicReference<Any?>
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val session: x1.q_2
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        val runningSession = spill2 as x1.q_2
                        try {
                            androidx.room.r0_2.z(result)
                        } catch (e: Throwable) {
                            // The loop exits once compareAndSet succeeds or the reference no
                            // longer holds this session, so a newer session stored meanwhile is
                            // never cleared.
                            while (!current.compareAndSet(runningSession, null) && current.get() === runningSession) {
                            }
                            throw e
                        }
                        while (!current.compareAndSet(runningSession, null) && current.get() === runningSession) {
                        }
                        return result
                    }
                    session = spill2 as x1.q_2
                    androidx.room.r0_2.z(result)
                } else {
                    androidx.room.r0_2.z(result)
                    val scope = spill2 as o7.u_2
                    // The new session pairs a job from the scope's d() with the value the factory
                    // in spill3 returns for the scope.
                    val job = o7.w_2.n(scope.d())
                    val sessionValue = (spill3 as e7.c_2).invoke(scope)
                    session = x1.q_2(job, sessionValue)
                    // getAndSet installs the new session before waiting. For example, if session A
                    // is stored and B starts, current becomes B, A's job gets g(null) and B waits
                    // on r(this) before running its block.
                    val previous = current.getAndSet(session) as x1.q_2?
                    if (previous != null) {
                        val previousJob = previous.a
                        spill2 = session
                        label = 1
                        previousJob.g(null)
                        if (previousJob.r(this) === suspended) {
                            return suspended
                        }
                    }
                }
                // On resume at label 1 the body arrives here with session from spill2; the try
                // makes sure the reference is cleared even if the block throws.
                val outcome = try {
                    val block = captured as e7.e_2
                    val sessionValue = session.b
                    spill2 = session
                    label = 2
                    // The block receives the session value and this continuation; a suspension
                    // returns to the label 2 resume path, which clears the reference later.
                    val blockResult = block.invoke(sessionValue, this)
                    if (blockResult === suspended) {
                        return suspended
                    }
                    blockResult
                } catch (e: Throwable) {
                    while (!current.compareAndSet(session, null) && current.get() === session) {
                    }
                    throw e
                }
                // Clears the reference on normal completion too, then returns the block's result
                // as this body's result.
                while (!current.compareAndSet(session, null) && current.get() === session) {
                }
                return outcome
            }
            // State 12 takes an observer from spill1, a lifecycle owner from spill4 and a
            // recomposer from spill3, runs the recomposer block, and calls lifecycle.b(observer)
            // on every exit after that.
            12 -> {
                val observer = captured as s2
                val lifecycleOwner = spill4 as androidx.lifecycle.w_2
                val recomposer = spill3 as h1.e2_2
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        androidx.room.r0_2.z(result)
                    } catch (e: Throwable) {
                        lifecycleOwner.lifecycle.b(observer)
                        throw e
                    }
                } else {
                    androidx.room.r0_2.z(result)
                    // spill2 holds a holder whose d field may be null; when set, its e field gets
                    // o7.w_2.a of the recomposer's x_3 before running.
                    val refValue = (spill2 as kotlin.jvm.internal.w_2).d as x2.v1_2?
                    if (refValue != null) {
                        refValue.e = o7.w_2.a(recomposer.x_3)
                    }
                    try {
                        // label 1 is set first so that a suspension in o7.w_2.C resumes at the
                        // lifecycle call below.
                        label = 1
                        val runBlock = h1.d2_2(recomposer, null)
                        val frameClock = h1.t.t(context)
                        // The block runs in recomposer.a, built from the recomposer, a d2_2 block
                        // and the frame clock from this coroutine's context.
                        val outcome = o7.w_2.C(
                            recomposer.a,
                            androidx.lifecycle.i0_2(recomposer, runBlock, frameClock, null),
                            this
                        )
                        if (outcome === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        lifecycleOwner.lifecycle.b(observer)
                        throw e
                    }
                }
                // Both the direct path and the label 1 resume reach this call, so observer removal
                // happens once per run.
                lifecycleOwner.lifecycle.b(observer)
                return unit
            }
            else -> {
                // The fallback body, used by stateId 13: under owner.e it reuses or creates
                // owner.f, calls b(null), then runs the x2.o2_2 block with that value.
                val suspended = v6.a_2.COROUTINE_SUSPENDED
                val currentLabel = label
                val mutex: w7.a_2
                val classifier: TextClassifier?
                if (currentLabel != 0 && currentLabel != 1) {
                    if (currentLabel != 2) {
                        if (currentLabel != 3) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        androidx.room.r0_2.z(result)
                        // Resuming at label 3 returns the value of the final o7.w_2.E call as this
                        // body's result.
                        return result
                    }
                    // Resuming at label 2 means the create step suspended; its value is the
                    // classifier, and a failure calls b(null) before rethrowing.
                    mutex = spill2 as w7.a_2
                    classifier = try {
                        androidx.room.r0_2.z(result)
                        result as TextClassifier?
                    } catch (e: Throwable) {
                        mutex.b(null)
                        throw e
                    }
                } else {
                    val owner: z0.p_2
                    if (currentLabel != 0) {
                        owner = spill3 as z0.p_2
                        mutex = spill2 as w7.a_2
                        androidx.room.r0_2.z(result)
                    } else {
                        androidx.room.r0_2.z(result)
                        owner = spill4 as z0.p_2
                        // The lock is saved in spill2 and owner in spill3 before g(this), so a
                        // resume at label 1 can rebuild both.
                        val lock = owner.e
                        mutex = lock
                        spill2 = mutex
                        spill3 = owner
                        label = 1
                        if (lock.g(this) === suspended) {
                            return suspended
                        }
                    }
                    classifier = try {
                        val existing = owner.f
                        // owner.f is reused only if it is non-null and isDestroyed is false;
                        // otherwise a new value comes from the c0.f_2 block.
                        if (existing != null && !existing.isDestroyed) {
                            existing
                        } else {
                            val createBlock = c0.f_2(owner, null, 2)
                            spill2 = mutex
                            spill3 = null
                            label = 2
                            // The create block goes through o7.w_2.E with 300L; its result may be
                            // null and is passed on as is.
                            val created = o7.w_2.E(300L, createBlock, this)
                            if (created === suspended) {
                                return suspended
                            }
                            created as TextClassifier?
                        }
                    } catch (e: Throwable) {
                        mutex.b(null)
                        throw e
                    }
                }
                // b(null) pairs with the earlier g(this) and runs on every path reaching here, so
                // it comes before the final call.
                mutex.b(null)
                val block = captured as e7.e_2
                val classify = x2.o2_2(classifier, block, null)
                // Both spills are cleared since nothing from them is needed after this point.
                spill2 = null
                spill3 = null
                label = 3
                // The x2.o2_2 block gets the classifier and the block from spill1 and runs through
                // o7.w_2.E with 200L; a suspension resumes at label 3.
                return o7.w_2.E(200L, classify, this)
            }
        }
    }
}
