/*
 * Three-argument function whose kind decides both the type target is cast to and which screen
 * composable receives it along with the caller's three arguments.
 */
package ua.zalneria.nav.ui;

import h0.p0_2;

import ua.zalneria.nav.engine.NavUi;

public final class ScreenFunction implements e7.f_2 {
    public final int kind;
    public final Object target;

    public ScreenFunction(int ordinal, Object instance) {
        this.kind = ordinal;
        this.target = instance;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int ordinal = this.kind;
        Object target = this.target;
        switch (ordinal) {
            case 0:
                return MainActivity.AnimatedTabContent((h1.d1_2) target, (z.k_2)p1, (h1.n_2)p2, (Integer)p3);
            case 1:
                return MapScreenKt.searchBar((NavUi) target, (h0.y_2)p1, (h1.n_2)p2, (Integer)p3);
            case 2:
                return MapScreenKt.manualFixDialogSlot((h1.e1_2) target, (p0_2)p1, (h1.n_2)p2, (Integer)p3);
            // Kind 3 and any other value cast target to Places.Slot; p3 is unboxed in every
            // branch, so a null there throws.
            default:
                return MapScreenKt.manualFixDialog((Places.Slot) target, (h0.l1_2)p1, (h1.n_2)p2, (Integer)p3);
        }
    }
}
