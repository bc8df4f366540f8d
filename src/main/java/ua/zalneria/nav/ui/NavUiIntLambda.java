/*
 * Holds a NavUi and an int and forwards them, with h1.n_2 and the unboxed int, to navBottomBar for
 * kind 0 or bottomBar for any other kind.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.engine.NavUi;

public final class NavUiIntLambda
        implements e7.e_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final NavUi navUi;
    public final int index;

    public NavUiIntLambda(NavUi navUi, int index, int kind) {
        this.kind = kind;
        this.navUi = navUi;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        h1.n_2 composer = (h1.n_2) composerArg;
        // Unboxed before the switch, so a null changedArg fails whatever the kind.
        int changed = (Integer) changedArg;
        switch (kind) {
            default: {
                return MapScreenKt.bottomBar(this.navUi, this.index, composer, changed);
            }
            case 0: {
                return MapScreenKt.navBottomBar(this.navUi, this.index, composer, changed);
            }
        }
    }
}
