/*
 * A three-argument function object that shares one e7.a_2 across three targets. Mode 0 calls
 * DiagnosticsScreenKt.HeaderItem, mode 1 calls MapScreenKt.searchOverlayPrompt and every other
 * mode calls UiKt.invokeMenuVisibility. The first two modes cast the first call value to j0.c_2,
 * while the default casts it to z.k_2, so the expected type of the first argument changes with the
 * mode.
 */
package ua.zalneria.nav.ui;

public final class SharedActionLambda implements e7.f_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final e7.a_2 action;

    /**
     * Mode comes first here and the action second.
     */
    public SharedActionLambda(int mode, e7.a_2 action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                j0.c_2 lazyItemScope = (j0.c_2) obj;
                h1.n_2 composer = (h1.n_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                return DiagnosticsScreenKt.HeaderItem(this.action, lazyItemScope, composer, intValue);
            case 1:
                j0.c_2 lazyItemScope2 = (j0.c_2) obj;
                h1.n_2 composer2 = (h1.n_2) obj2;
                int intValue2 = ((Integer) obj3).intValue();
                return MapScreenKt.searchOverlayPrompt(this.action, lazyItemScope2, composer2, intValue2);
            // Every mode other than 0 and 1 treats the first value as z.k_2.
            default:
                z.k_2 menuScope = (z.k_2) obj;
                h1.n_2 composer3 = (h1.n_2) obj2;
                int intValue3 = ((Integer) obj3).intValue();
                return UiKt.invokeMenuVisibility(this.action, menuScope, composer3, intValue3);
        }
    }
}
