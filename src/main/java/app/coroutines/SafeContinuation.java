/*
 * Wraps a continuation so that it is resumed at most once, using an atomic compare-and-set on the
 * result field. resumeWith reads the state in a loop. UNDECIDED is replaced by the value itself.
 * COROUTINE_SUSPENDED is replaced by RESUMED before the delegate is called. Any other state
 * throws. Context and caller frame come from the delegate.
 */
package app.coroutines;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import states.CoroutineSingletons;
import frames.CoroutineStackFrame;

// Resumes the delegate at most once; a result that arrives while undecided is stored instead
public final class SafeContinuation implements Continuation, CoroutineStackFrame {

    public static final AtomicReferenceFieldUpdater RESULT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(SafeContinuation.class,
            Object.class, "result");
    public final Continuation delegate;
    /**
     * Starts as COROUTINE_SUSPENDED, so a first resumeWith with no other writer goes straight to
     * the delegate.
     */
    private volatile Object result = CoroutineSingletons.COROUTINE_SUSPENDED;

    public SafeContinuation(Continuation delegate) {
        this.delegate = delegate;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        Continuation c = delegate;
        if (c instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) c;
        }
        return null;
    }

    @Override
    public final Context2 getContext() {
        return delegate.getContext();
    }

    @Override
    public final void resumeWith(Object obj) {
        Object current;
        CoroutineSingletons undecided;
        while (true) {
            current = result;
            if (current == CoroutineSingletons.UNDECIDED) {
                // Retries only while the field still reads UNDECIDED; if another thread changed
                // it, the outer loop re-reads it and takes the matching branch.
                do {
                    undecided = CoroutineSingletons.UNDECIDED;
                    if (RESULT_UPDATER.compareAndSet(this, undecided, obj)) {
                        return;
                    }
                } while (RESULT_UPDATER.get(this) == undecided);
            } else {
                // A stored value or RESUMED means a result was already taken. For example, a
                // second call after the suspended-to-RESUMED switch throws here.
                if (current != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    throw new IllegalStateException("Already resumed");
                }
                AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = RESULT_UPDATER;
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                do {
                    if (atomicReferenceFieldUpdater.compareAndSet(this, suspended, CoroutineSingletons.RESUMED)) {
                        delegate.resumeWith(obj);
                        return;
                    }
                } while (atomicReferenceFieldUpdater.get(this) == suspended);
            }
        }
    }

    @Override
    public final String toString() {
        return "SafeContinuation for " + delegate;
    }
}
