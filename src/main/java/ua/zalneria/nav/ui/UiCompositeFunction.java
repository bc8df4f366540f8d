/*
 * Keeps an o_2, an f_2 content function and two ints. On invoke it passes them, with the n_2 and
 * an unboxed int, to UiKt.invokeCell for variant 0 or UiKt.invokeContainer for any other variant.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import e7.f_2;
import h1.n_2;
import x1.o_2;

public final class UiCompositeFunction implements e_2 {
    public final int flags;
    public final int defaults;
    /**
     * Not invoked by this class; it is only passed to the target.
     */
    public final f_2 content;
    public final int variant;
    public final o_2 modifier;

    public UiCompositeFunction(o_2 modifier, f_2 content, int flags, int defaults, int variant) {
        this.variant = variant;
        this.modifier = modifier;
        this.content = content;
        this.flags = flags;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                return UiKt.invokeCell(this.modifier, this.content, this.flags, this.defaults, (n_2) p1, ((Integer) p2).intValue());
            default:
                return UiKt.invokeContainer(this.modifier, this.content, this.flags, this.defaults, (n_2) p1, ((Integer) p2).intValue());
        }
    }
}
