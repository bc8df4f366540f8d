/*
 * Collects three untyped objects, a q6.c_2 slot and two ints, and casts them per kind when
 * invoked. Kind 0 feeds the map preview card, kind 1 a styled container and any other kind a
 * segmented selector. In every branch the first invoke argument goes in as h1.n_2 and the second
 * as an Integer, after the two captured ints.
 */
package ua.zalneria.nav.ui;

import java.util.List;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.nav.engine.NavUi;

public final class ScreenContentLambda
        implements e7.e_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Declared as q6.c_2 but cast to e7.a_2, e7.f_2 or e7.c_2 depending on kind, so the stored
     * object must also be of the type its branch casts to.
     */
    public final q6.c_2 slot;
    public final int firstInt;
    public final int secondInt;

    public ScreenContentLambda(Object first, Object second, Object third, q6.c_2 slot, int firstInt, int secondInt, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.slot = slot;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    @Override
    public final Object invoke(Object scope, Object changedObject) {
        Object result;
        switch (this.kind) {
            case 0: {
                result = MapScreenKt.previewCardContent((NavUi) this.first, (NavState) this.second, (e7.a_2) this.third, (e7.a_2) this.slot, this.firstInt, this.secondInt, (h1.n_2) scope, (Integer) changedObject);
                break;
            }
            case 1: {
                result = UiKt.styledContainer((x1.o_2) this.first, (e2.n0_2) this.second, (e2.t) this.third, (e7.f_2) this.slot, this.firstInt, this.secondInt, (h1.n_2) scope, (Integer) changedObject);
                break;
            }
            default: {
                // second is passed without a cast here, so any object, including null, reaches
                // segmentedSelector unchanged.
                result = UiKt.segmentedSelector((List) this.first, this.second, (x1.o_2) this.third, (e7.c_2) this.slot, this.firstInt, this.secondInt, (h1.n_2) scope, (Integer) changedObject);
            }
        }
        return result;
    }
}
