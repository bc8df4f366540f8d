/*
 * Captures two LatLon values, a boolean and two ints. On invoke it forwards all five, plus the n_2
 * and unboxed int call arguments, to restartNeedMapBlock when variant is 0 and to
 * restartNeedMapBlockAlt otherwise.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import h1.n_2;
import ua.zalneria.core.geo.LatLon;

public final class NeedMapLatLonFunction implements e_2 {
    public final int variant;
    public final LatLon first;
    public final LatLon second;
    public final int flags;
    public final boolean flag;
    /**
     * Passed on after flags as a separate int; this class never combines the two.
     */
    public final int defaults;

    public NeedMapLatLonFunction(LatLon first, LatLon second, boolean flag, int flags, int defaults, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.flags = flags;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        n_2 composer = (n_2) p1;
        // Unboxing before the switch means a null second argument throws NullPointerException
        // whatever the variant.
        int changed = ((Integer) p2).intValue();
        switch (this.variant) {
            case 0:
                return NeedMapKt.restartNeedMapBlock(this.first, this.second, this.flag, this.flags, this.defaults, composer, changed);
            default:
                return NeedMapKt.restartNeedMapBlockAlt(this.first, this.second, this.flag, this.flags, this.defaults, composer, changed);
        }
    }
}
