/*
 * Carries one a_2 action and, when invoked with an n_2 and an Integer, passes them to the
 * manual-fix dialog, the region-chooser dialog or the report-dialog content, depending on variant.
 */
package ua.zalneria.nav.ui;

import e7.a_2;
import e7.e_2;
import h1.n_2;

public final class MapScreenActionFunction implements e_2 {
    public final int variant;
    public final a_2 action;

    public MapScreenActionFunction(int variant, a_2 action) {
        this.variant = variant;
        this.action = action;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        n_2 composer = (n_2) p1;
        // Unboxed once before the switch, so a null second argument fails for every variant.
        int changed = ((Integer) p2).intValue();
        a_2 action = this.action;
        switch (this.variant) {
            case 0:
                return MapScreenKt.manualFixDialog(action, composer, changed);
            case 1:
                return MapScreenKt.regionChooserDialog(action, composer, changed);
            // Any value other than 0 or 1 goes to the report dialog.
            default:
                return ReportDialogKt.reportDialogContent(action, composer, changed);
        }
    }
}
