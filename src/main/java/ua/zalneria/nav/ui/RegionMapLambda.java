/*
 * A three-argument function object bound to a Region. Invoke casts the first value to h0.l1_2 and
 * the second to h1.n_2, unboxes the third, and passes them with the region to
 * NeedMapKt.getRegionButtonContent for mode 0 or to endGapRegionButtonContent for any other mode.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.engine.Region;

public final class RegionMapLambda implements e7.f_2 {
    public final Region region;

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public RegionMapLambda(Region region, int mode) {
        this.mode = mode;
        this.region = region;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                h0.l1_2 boxScope = (h0.l1_2) obj;
                h1.n_2 composer = (h1.n_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                return NeedMapKt.getRegionButtonContent(this.region, boxScope, composer, intValue);
            // Every nonzero mode builds the end-gap button content.
            default:
                h0.l1_2 boxScope2 = (h0.l1_2) obj;
                h1.n_2 composer2 = (h1.n_2) obj2;
                int intValue2 = ((Integer) obj3).intValue();
                return NeedMapKt.endGapRegionButtonContent(this.region, boxScope2, composer2, intValue2);
        }
    }
}
