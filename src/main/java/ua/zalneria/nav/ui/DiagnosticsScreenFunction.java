/*
 * Wraps one w2_2 state and forwards each three-argument invoke to one of sixteen screen fragments
 * from the diagnostics, map, nav-data and settings code, chosen by variant. The state is always
 * passed first, followed by p1 and p2 after casting and p3 unboxed to int. Results pass back
 * unchanged.
 */
package ua.zalneria.nav.ui;

import e7.f_2;
import h0.l1_2;
import h0.y_2;
import h1.n_2;
import h1.w2_2;
import j0.c_2;

public final class DiagnosticsScreenFunction implements f_2 {
    public final int variant;
    /**
     * The same object goes to every target, and the instance holds no other data.
     */
    public final w2_2 state;

    public DiagnosticsScreenFunction(w2_2 state, int variant) {
        this.variant = variant;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        // p1 is cast to y_2 in most cases; variant 1 expects a c_2 and variant 7 an l1_2, so a
        // first argument of the wrong type throws ClassCastException.
        switch (this.variant) {
            case 0:
                return DiagnosticsScreenKt.SensorsGroupContent(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 1:
                return DiagnosticsScreenKt.SensorsGroupItem(this.state, (c_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 2:
                return MapScreenKt.mapScreenPanel(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 3:
                return NavDataSectionKt.navDataStateCell(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 4:
                return SettingsScreenKt.composeRowFive(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 5:
                return SettingsScreenKt.composeRowFourOne(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 6:
                return SettingsScreenKt.composeRowFourTwo(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 7:
                // The only case whose first call argument is an l1_2.
                return SettingsScreenKt.voiceStatusLineAction(this.state, (l1_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 8:
                return SettingsScreenKt.createSectionRow(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 9:
                return SettingsScreenKt.composeSectionRowAlt(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 10:
                return SettingsScreenKt.composeRowNine(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 11:
                return SettingsScreenKt.composeRowFour(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 12:
                return SettingsScreenKt.createFieldRow(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 13:
                return SettingsScreenKt.composeRowTen(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 14:
                return SettingsScreenKt.composeSectionRow(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            // Covers 15 and every value outside 0–14; for example variant 16 or -1 runs
            // composeRowTwelve.
            default:
                return SettingsScreenKt.composeRowTwelve(this.state, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
        }
    }
}
