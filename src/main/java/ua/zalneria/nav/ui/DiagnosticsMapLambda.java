/*
 * Stores a q6.c_2 and two ints. On invoke it passes them, with the two call values, to
 * DiagnosticsScreenKt.DiagnosticsScreenUpdate for mode 0 or to MapScreenKt.mapScreenZoomAction for
 * any other mode.
 */
package ua.zalneria.nav.ui;

public final class DiagnosticsMapLambda implements e7.e_2 {
    /**
     * Declared as q6.c_2 but cast to e7.a_2 in mode 0 and to e7.c_2 otherwise. The object must
     * therefore also implement the type its mode needs, or invoke throws ClassCastException.
     */
    public final q6.c_2 callback;
    public final int changed;
    public final int defaults;

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public DiagnosticsMapLambda(q6.c_2 callback, int changed, int defaults, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                h1.n_2 composer = (h1.n_2) obj;
                int intValue = ((Integer) obj2).intValue();
                return DiagnosticsScreenKt.DiagnosticsScreenUpdate((e7.a_2) this.callback, this.changed, this.defaults, composer, intValue);
            default:
                h1.n_2 composer2 = (h1.n_2) obj;
                int intValue2 = ((Integer) obj2).intValue();
                return MapScreenKt.mapScreenZoomAction((e7.c_2) this.callback, this.changed, this.defaults, composer2, intValue2);
        }
    }
}
