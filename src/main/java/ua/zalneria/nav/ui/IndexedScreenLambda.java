/*
 * A two-argument function object that holds only a mode and one int. Invoke casts the first value
 * to h1.n_2, unboxes the second as Integer and passes the stored int with them to one of twelve
 * screen functions. Modes 0 to 4 reach MapScreenKt, modes 5 to 9 reach NavDataSectionKt, mode 10
 * reaches SettingsScreenKt and every other mode reaches UiKt.invokeDivider. Since nothing but the
 * int is captured, the mode number alone decides what an instance produces. Renumbering a case
 * would change the output of every instance built with that number.
 */
package ua.zalneria.nav.ui;

public final class IndexedScreenLambda implements e7.e_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    /**
     * Passed unchanged as the first argument of every target.
     */
    public final int changed;

    public IndexedScreenLambda(int changed, int mode) {
        this.mode = mode;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // For example, new IndexedScreenLambda(0, 5) stores changed 0 and mode 5, so invoke runs
        // NavDataSectionKt.renderNavDataSection(0, composer6, intValue6).
        switch (this.mode) {
            case 0:
                h1.n_2 composer = (h1.n_2) obj;
                // Every case unboxes the second value, so a null there throws NullPointerException
                // before any target runs.
                int intValue = ((Integer) obj2).intValue();
                return MapScreenKt.noDataCapsuleSlot(this.changed, composer, intValue);
            case 1:
                h1.n_2 composer2 = (h1.n_2) obj;
                int intValue2 = ((Integer) obj2).intValue();
                return MapScreenKt.noDataCapsule(this.changed, composer2, intValue2);
            case 2:
                h1.n_2 composer3 = (h1.n_2) obj;
                int intValue3 = ((Integer) obj2).intValue();
                return MapScreenKt.testModeBannerContent(this.changed, composer3, intValue3);
            case 3:
                h1.n_2 composer4 = (h1.n_2) obj;
                int intValue4 = ((Integer) obj2).intValue();
                return MapScreenKt.testModeBanner(this.changed, composer4, intValue4);
            case 4:
                h1.n_2 composer5 = (h1.n_2) obj;
                int intValue5 = ((Integer) obj2).intValue();
                return MapScreenKt.airAlertCapsule(this.changed, composer5, intValue5);
            case 5:
                h1.n_2 composer6 = (h1.n_2) obj;
                int intValue6 = ((Integer) obj2).intValue();
                return NavDataSectionKt.renderNavDataSection(this.changed, composer6, intValue6);
            case 6:
                h1.n_2 composer7 = (h1.n_2) obj;
                int intValue7 = ((Integer) obj2).intValue();
                return NavDataSectionKt.renderRegionsBlock(this.changed, composer7, intValue7);
            case 7:
                h1.n_2 composer8 = (h1.n_2) obj;
                int intValue8 = ((Integer) obj2).intValue();
                return NavDataSectionKt.renderCountryWorkRowSecond(this.changed, composer8, intValue8);
            case 8:
                h1.n_2 composer9 = (h1.n_2) obj;
                int intValue9 = ((Integer) obj2).intValue();
                return NavDataSectionKt.renderCountryWorkRowThird(this.changed, composer9, intValue9);
            case 9:
                h1.n_2 composer10 = (h1.n_2) obj;
                int intValue10 = ((Integer) obj2).intValue();
                return NavDataSectionKt.renderCountryWorkRow(this.changed, composer10, intValue10);
            case 10:
                h1.n_2 composer11 = (h1.n_2) obj;
                int intValue11 = ((Integer) obj2).intValue();
                return SettingsScreenKt.renderSettingsItem(this.changed, composer11, intValue11);
            // Mode 11 and every number outside 0 to 10 reach the divider.
            default:
                h1.n_2 composer12 = (h1.n_2) obj;
                int intValue12 = ((Integer) obj2).intValue();
                return UiKt.invokeDivider(this.changed, composer12, intValue12);
        }
    }
}
