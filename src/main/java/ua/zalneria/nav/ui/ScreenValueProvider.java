/*
 * Zero-argument function with no captured state: kind alone picks one of twenty static UI helpers
 * across the bridges, diagnostics, main, map, data and settings screens.
 */
package ua.zalneria.nav.ui;

public final class ScreenValueProvider implements e7.a_2 {
    public final int kind;

    public ScreenValueProvider(int ordinal) {
        this.kind = ordinal;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        switch (ordinal) {
            // Kinds 0 to 2 go to BridgesScreenKt and 3 goes to DiagnosticsScreenKt.
            case 0:
                return BridgesScreenKt.retryFeedRefresh();
            case 1:
                return BridgesScreenKt.refreshFeed();
            case 2:
                return BridgesScreenKt.rememberNewsExpanded();
            case 3:
                return DiagnosticsScreenKt.emptyAction();
            case 4:
                return MainActivity.newSharedGenState();
            // Kinds 5 to 13 all call MapScreenKt helpers.
            case 5:
                return MapScreenKt.navBottomBarIcon();
            case 6:
                return MapScreenKt.noDataCapsuleContent();
            case 7:
                return MapScreenKt.mapScreenAction();
            case 8:
                return MapScreenKt.previewCardFooter();
            case 9:
                return MapScreenKt.previewCardAction();
            case 10:
                return MapScreenKt.previewCardDefault();
            case 11:
                return MapScreenKt.testModeBannerAction();
            case 12:
                return MapScreenKt.mapScreenFirstAction();
            case 13:
                return MapScreenKt.previewCardHeader();
            case 14:
                return NavDataSectionKt.clearClosures();
            // Kinds 15 to 18 call SettingsScreenKt helpers.
            case 15:
                return SettingsScreenKt.createDismissAction();
            case 16:
                return SettingsScreenKt.createDefaultAction();
            case 17:
                return SettingsScreenKt.defaultState();
            case 18:
                return SettingsScreenKt.createParamAction();
            // Kind 19 and every larger value land here. Callers choose helpers by these numbers,
            // so renumbering a case changes what each of them gets.
            default:
                return UiKt.darkAjColors();
        }
    }
}
