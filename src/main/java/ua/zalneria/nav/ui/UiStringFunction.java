/*
 * Binds a text and an int flags value, then forwards both with the n_2 and unboxed int to
 * UiKt.invokeNote for variant 0 or UiKt.invokeSection for any other variant.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import h1.n_2;

public final class UiStringFunction implements e_2 {
    public final int flags;
    public final int variant;
    public final String text;

    /**
     * Parameters come as flags, variant, text; swapping the two ints still compiles but changes
     * which target runs.
     */
    public UiStringFunction(int flags, int variant, String text) {
        this.variant = variant;
        this.text = text;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                return UiKt.invokeNote(this.text, this.flags, (n_2) p1, ((Integer) p2).intValue());
            default:
                return UiKt.invokeSection(this.text, this.flags, (n_2) p1, ((Integer) p2).intValue());
        }
    }
}
