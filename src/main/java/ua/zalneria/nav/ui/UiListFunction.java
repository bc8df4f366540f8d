/*
 * Carries a List and an a_2 action into a three-argument invoke. It passes them to
 * UiKt.invokeMenuItems when variant is 0, expecting a k_2 first argument, or to
 * UiKt.invokeMenuFloat otherwise, expecting a y_2.
 */
package ua.zalneria.nav.ui;

import java.util.List;

import e7.a_2;
import e7.f_2;
import h0.y_2;
import h1.n_2;
import z.k_2;

public final class UiListFunction implements f_2 {
    public final a_2 action;
    public final int variant;
    public final List items;

    public UiListFunction(List items, a_2 action, int variant) {
        this.variant = variant;
        this.items = items;
        this.action = action;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (this.variant) {
            case 0:
                return UiKt.invokeMenuItems(this.items, this.action, (k_2) p1, (n_2) p2, ((Integer) p3).intValue());
            default:
                return UiKt.invokeMenuFloat(this.items, this.action, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
        }
    }
}
