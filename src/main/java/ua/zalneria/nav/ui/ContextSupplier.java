/*
 * A zero-argument supplier that hands its stored context and state to one of two MapScreenKt
 * actions and returns that action's result.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class ContextSupplier implements e7.a_2 {
    public final int variant;
    public final Context context;
    public final h1.e1_2 target;

    public ContextSupplier(int variant, Context context, h1.e1_2 state) {
        this.variant = variant;
        this.context = context;
        this.target = state;
    }

    @Override
    public final Object invoke() {
        // Variant 0 runs runContextAction, and any non-zero value, negative included, runs
        // runStateAction.
        if (this.variant != 0) {
            return MapScreenKt.runStateAction(this.context, this.target);
        }
        return MapScreenKt.runContextAction(this.context, this.target);
    }
}
