/*
 * Packs fifteen two-argument callbacks into one e_2 class and picks among them by an integer fixed
 * at construction. For variants 0 through 9 the arguments are an n_2 and an Integer, which are
 * cast and passed unchanged, still boxed, to title and section functions on the
 * ComposableSingletons classes. Variants 10 through 13, and every other value, treat the arguments
 * as a Settings and a Double and forward them to the SettingsScreenKt setting functions. Whatever
 * the chosen function returns is handed straight back.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import h1.n_2;
import ua.zalneria.nav.data.Settings;

public final class ComposableSingletonsFunction implements e_2 {
    /**
     * Read only in invoke, and final, so one instance always forwards to the same function.
     */
    public final int variant;

    public ComposableSingletonsFunction(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The casts must match the variant: a Settings passed to variants 0–9, or an n_2 passed to
        // 10 and above, throws ClassCastException before the target runs.
        switch (this.variant) {
            case 0:
                return ComposableSingletons$MainActivityKt.shareSearchTitle((n_2) p1, (Integer) p2);
            case 1:
                return ComposableSingletons$MainActivityKt.geoReplaceTitle((n_2) p1, (Integer) p2);
            case 2:
                return ComposableSingletons$MainActivityKt.navDataSection((n_2) p1, (Integer) p2);
            case 3:
                return ComposableSingletons$MapScreenKt.countryOfferTitle((n_2) p1, (Integer) p2);
            case 4:
                return ComposableSingletons$MapScreenKt.moreTitle((n_2) p1, (Integer) p2);
            case 5:
                return ComposableSingletons$MapScreenKt.manualTitle((n_2) p1, (Integer) p2);
            case 6:
                return ComposableSingletons$MapScreenKt.chooseDataText((n_2) p1, (Integer) p2);
            case 7:
                return ComposableSingletons$ReportDialogKt.reportTitle((n_2) p1, (Integer) p2);
            case 8:
                return ComposableSingletons$SettingsScreenKt.placeholderContent((n_2) p1, (Integer) p2);
            case 9:
                return ComposableSingletons$SettingsScreenKt.groupCodeTitle((n_2) p1, (Integer) p2);
            case 10:
                return SettingsScreenKt.applyScaleSetting((Settings) p1, (Double) p2);
            case 11:
                return SettingsScreenKt.settingsWithValue((Settings) p1, (Double) p2);
            case 12:
                return SettingsScreenKt.applyOpacitySetting((Settings) p1, (Double) p2);
            case 13:
                return SettingsScreenKt.applyDistanceSetting((Settings) p1, (Double) p2);
            // Catches 14 and also any value outside 0–13, including negatives, so variant 20 or -1
            // still ends up in applyThresholdSetting.
            default:
                return SettingsScreenKt.applyThresholdSetting((Settings) p1, (Double) p2);
        }
    }
}
