/*
 * Captures a q6.h_2 and forwards it, with the h0.y_2 scope, h1.n_2 and the unboxed int, to
 * mapScreenContent for kind 0 or mapScreenSection for any other kind.
 */
package ua.zalneria.nav.ui;

public final class MapPairLambda
        implements e7.f_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final q6.h_2 state;

    public MapPairLambda(q6.h_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        int kind = this.kind;
        // The casts and unboxing run before the switch, so a wrong argument type or a null
        // changedArg fails for every kind, not just one.
        h0.y_2 boxScope = (h0.y_2) scopeArg;
        h1.n_2 composer = (h1.n_2) composerArg;
        int changed = (Integer) changedArg;
        q6.h_2 state = this.state;
        switch (kind) {
            default: {
                return MapScreenKt.mapScreenSection(state, boxScope, composer, changed);
            }
            case 0: {
                return MapScreenKt.mapScreenContent(state, boxScope, composer, changed);
            }
        }
    }
}
