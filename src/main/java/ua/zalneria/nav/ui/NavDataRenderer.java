/*
 * Stores one state and two d.k_2 values. On a three-argument invoke it hands them, with the call's
 * arguments, to NavDataSectionKt.launcherPairContent for variant 0 or launcherPairDetails for any
 * other variant.
 */
package ua.zalneria.nav.ui;

public final class NavDataRenderer implements e7.f_2 {
    public final int variant;
    public final h1.w2_2 first;
    public final d.k_2 second;
    public final d.k_2 third;

    /**
     * The two d.k_2 values reach the callee in constructor order, so swapping them at the call
     * site swaps which one each callee parameter gets.
     */
    public NavDataRenderer(h1.w2_2 state, d.k_2 launcher, d.k_2 launcher2, int variant) {
        this.variant = variant;
        this.first = state;
        this.second = launcher;
        this.third = launcher2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Object result;
        switch (this.variant) {
            case 0:
                result = NavDataSectionKt.launcherPairContent(this.first, this.second, this.third, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                return result;
            default:
                result = NavDataSectionKt.launcherPairDetails(this.first, this.second, this.third, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                return result;
        }

    }
}
