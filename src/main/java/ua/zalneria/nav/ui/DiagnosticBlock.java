/*
 * Captures a label, a value, an e2.t and two ints. On invoke it passes them, with the two call
 * values, to DiagnosticsScreenKt.KeyValueRowUpdate for mode 0 or to UiKt.invokeValueRow for any
 * other mode. Both targets take the same parameter list, so the mode only chooses which screen's
 * row function runs.
 */
package ua.zalneria.nav.ui;

public final class DiagnosticBlock implements e7.e_2 {
    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final String label;
    public final String value;
    public final e2.t formatter;
    /**
     * Passed on unchanged on every invoke; this object never updates it or defaults.
     */
    public final int changed;
    public final int defaults;

    public DiagnosticBlock(String label, String value, e2.t formatter, int changed, int defaults, int mode) {
        this.mode = mode;
        this.label = label;
        this.value = value;
        this.formatter = formatter;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                h1.n_2 composer = (h1.n_2) obj;
                // Unboxing throws NullPointerException if the second call value is null.
                int intValue = ((Integer) obj2).intValue();
                return DiagnosticsScreenKt.KeyValueRowUpdate(this.label, this.value, this.formatter, this.changed, this.defaults, composer, intValue);
            default:
                h1.n_2 composer2 = (h1.n_2) obj;
                int intValue2 = ((Integer) obj2).intValue();
                return UiKt.invokeValueRow(this.label, this.value, this.formatter, this.changed, this.defaults, composer2, intValue2);
        }
    }
}
