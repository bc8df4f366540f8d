/*
 * Zero-argument function bound to one h1.e1_2 object; kind chooses which of thirty screen helpers
 * receives it when invoke is called. The numbers are fixed by whoever constructs this class, so
 * inserting or renumbering a case changes which helper those callers reach.
 */
package ua.zalneria.nav.ui;

public final class StateProvider implements e7.a_2 {
    public final int kind;
    public final h1.e1_2 state;

    public StateProvider(h1.e1_2 mutableState, int ordinal) {
        this.kind = ordinal;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        h1.e1_2 state = this.state;

        switch (ordinal) {
            // Kind 0 goes to the bridges screen, and 1 and 2 go to the pair of report-dialog
            // helpers in ComposableSingletons$DiagnosticsScreenKt.
            case 0:
                return BridgesScreenKt.toggleNews(state);
            case 1:
                return ComposableSingletons$DiagnosticsScreenKt.showReportDialogAction(state);
            case 2:
                return ComposableSingletons$DiagnosticsScreenKt.hideReportDialogAction(state);
            // Kinds 3 to 23 all go to MapScreenKt helpers, each receiving the same state object.
            case 3:
                return MapScreenKt.placeButtonsAction(state);
            case 4:
                return MapScreenKt.statusDotSecondaryAction(state);
            case 5:
                return MapScreenKt.placeButtonsContent(state);
            case 6:
                return MapScreenKt.mapPickStep(state);
            case 7:
                return MapScreenKt.mapScreenReset(state);
            case 8:
                return MapScreenKt.mapScreen70Content(state);
            case 9:
                return MapScreenKt.mapScreenAction21(state);
            case 10:
                return MapScreenKt.mapScreenStep(state);
            case 11:
                return MapScreenKt.mapScreen75Content(state);
            case 12:
                return MapScreenKt.runMapScreenStep(state);
            case 13:
                return MapScreenKt.mapScreenSlotAction(state);
            case 14:
                return MapScreenKt.mapStartStep(state);
            case 15:
                return MapScreenKt.mapScreen20Content(state);
            case 16:
                return MapScreenKt.searchOverlayAction(state);
            case 17:
                return MapScreenKt.mapScreen22Action(state);
            case 18:
                return MapScreenKt.mapScreenFirstSlotAction(state);
            case 19:
                return MapScreenKt.statusDotAction2(state);
            case 20:
                return MapScreenKt.statusDotAction(state);
            case 21:
                return MapScreenKt.mapScreenSecondAction(state);
            case 22:
                return MapScreenKt.mapSlotContent(state);
            case 23:
                return MapScreenKt.mapScreen94Content(state);
            // Kinds 24 and 25 call the show and hide region-chooser helpers of NavDataSectionKt.
            case 24:
                return NavDataSectionKt.showRegionChooser(state);
            case 25:
                return NavDataSectionKt.hideRegionChooser(state);
            // Kinds 26 to 28 call SettingsScreenKt helpers.
            case 26:
                return SettingsScreenKt.stateAction(state);
            case 27:
                return SettingsScreenKt.createClickAction(state);
            case 28:
                return SettingsScreenKt.stateActionThirteen(state);
            // Kind 29 and every larger value call createNavigateAction.
            default:
                return SettingsScreenKt.createNavigateAction(state);

        }
    }
}
