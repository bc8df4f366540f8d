/*
 * Keeps a List and an int flags value and forwards them, with an n_2 and an unboxed int, to
 * NavPartsKt's lanes row content (variant 0) or lanes row retry (any other variant).
 */
package ua.zalneria.nav.ui;

import java.util.List;

import e7.e_2;
import h1.n_2;

public final class NavPartsListFunction implements e_2 {
    public final int variant;
    public final int flags;
    /**
     * Raw List; its element type is not checked here and is left to the targets.
     */
    public final List items;

    public NavPartsListFunction(List items, int flags, int variant) {
        this.variant = variant;
        this.items = items;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                return NavPartsKt.lanesRowContent(this.items, this.flags, (n_2) p1, ((Integer) p2).intValue());
            default:
                return NavPartsKt.lanesRowRetry(this.items, this.flags, (n_2) p1, ((Integer) p2).intValue());
        }
    }
}
