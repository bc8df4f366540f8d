/*
 * Keeps two d.k_2 values and one state. On a three-argument invoke it passes them, then the call's
 * h0.y_2, h1.n_2 and int arguments, to NavDataSectionKt.launcherButtons for variant 0 or
 * launcherActions for every other variant.
 */
package ua.zalneria.nav.ui;

public final class NavDataSectionRenderer2 implements e7.f_2 {
    public final d.k_2 first;
    public final d.k_2 second;
    public final h1.e1_2 target;
    public final int variant;

    public NavDataSectionRenderer2(d.k_2 first, d.k_2 second, h1.e1_2 target, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Any non-zero variant, negative ones included, reaches launcherActions; both branches
        // build the same argument list.
        switch (this.variant) {
            case 0:
                return NavDataSectionKt.launcherButtons(
                        first,
                        second,
                        target,
                        (h0.y_2) obj,
                        (h1.n_2) obj2,
                        ((Integer) obj3).intValue()
                );
            default:
                return NavDataSectionKt.launcherActions(
                        first,
                        second,
                        target,
                        (h0.y_2) obj,
                        (h1.n_2) obj2,
                        ((Integer) obj3).intValue()
                );
        }
    }
}
