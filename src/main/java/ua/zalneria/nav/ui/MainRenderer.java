/*
 * A two-argument invoke that forwards a stored flag, target and index, plus the call's h1.n_2 and
 * unboxed int, to one of two content functions chosen by variant.
 */
package ua.zalneria.nav.ui;

public final class MainRenderer implements e7.e_2 {
    public final int variant;
    /**
     * Declared as q6.c_2 but cast to e7.a_2 for variant 0 and to e7.e_2 otherwise. The stored
     * object must also implement the type its variant needs.
     */
    public final q6.c_2 target;
    public final boolean flag;
    public final int index;

    public MainRenderer(boolean flag, q6.c_2 target, int index, int variant) {
        this.variant = variant;
        this.flag = flag;
        this.target = target;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int intValue = ((Integer) obj2).intValue();
        switch (this.variant) {
            case 0:
                return MainActivityKt.activityContent(this.flag, (e7.a_2) this.target, this.index, (h1.n_2) obj, intValue);
            default:
                return UiKt.conditionalContent(this.flag, (e7.e_2) this.target, this.index, (h1.n_2) obj, intValue);
        }
    }
}
