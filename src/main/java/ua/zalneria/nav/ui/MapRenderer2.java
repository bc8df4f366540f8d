/*
 * A two-argument invoke that forwards a stored supplier and index to one of three action content
 * functions: BridgesScreenKt for variant 0, MapScreenKt for 1, and ReportDialogKt for anything
 * else.
 */
package ua.zalneria.nav.ui;

public final class MapRenderer2 implements e7.e_2 {
    public final e7.a_2 supplier;
    public final int index;
    public final int variant;

    public MapRenderer2(e7.a_2 supplier, int index, int variant) {
        this.variant = variant;
        this.supplier = supplier;
        this.index = index;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        // This is unboxed once before the switch because every branch needs it; a null argument
        // throws NullPointerException.
        int intValue = ((Integer) o2).intValue();
        switch (this.variant) {
            case 0:
                return BridgesScreenKt.bridgesActionContent(supplier, this.index, (h1.n_2) o, intValue);
            case 1:
                return MapScreenKt.mapActionContent(supplier, this.index, (h1.n_2) o, intValue);
            default:
                return ReportDialogKt.reportActionContent(supplier, this.index, (h1.n_2) o, intValue);
        }
    }
}
