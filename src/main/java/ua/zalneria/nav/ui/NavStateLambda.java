/*
 * Binds a NavState, an x1.o_2, an e7.a_2 callback and an int. On invoke it passes all four, with
 * h1.n_2 and the unboxed int, to statusDotPrompt for kind 0 or statusDotContent for every other
 * kind.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.fusion.NavState;

public final class NavStateLambda
        implements e7.e_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final NavState navState;
    public final x1.o_2 modifier;
    public final e7.a_2 callback;
    public final int index;

    public NavStateLambda(NavState navState, x1.o_2 modifier, e7.a_2 callback, int index, int kind) {
        this.kind = kind;
        this.navState = navState;
        this.modifier = modifier;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // The default label comes first, but Java switches match by value, so kind 0 still selects
        // statusDotPrompt and only other values take the default.
        switch (this.kind) {
            default: {
                h1.n_2 composer = (h1.n_2) composerArg;
                // A null changedArg makes this unboxing throw NullPointerException before the
                // target is called; the same applies in the kind 0 branch.
                int changed = (Integer) changedArg;
                return MapScreenKt.statusDotContent(this.navState, this.modifier, this.callback, this.index, composer, changed);
            }
            case 0: {
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return MapScreenKt.statusDotPrompt(this.navState, this.modifier, this.callback, this.index, composer, changed);
            }
        }
    }
}
