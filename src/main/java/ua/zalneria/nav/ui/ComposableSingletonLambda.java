/*
 * Dispatches a three-argument invoke to one of thirty static content functions, selected by the
 * kind fixed at construction. The targets are the ComposableSingletons classes for the
 * diagnostics, main activity, map, need-map and report dialog screens. Nothing else is captured,
 * so the object is fully described by kind and the three arguments it receives. The first argument
 * is cast to a scope type that depends on the branch, and the second to h1.n_2. The third is cast
 * to Integer, and the target's return value is handed back as is.
 */
package ua.zalneria.nav.ui;

public final class ComposableSingletonLambda
        implements e7.f_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;

    /**
     * Any int is accepted here. Values outside 0 to 28 are not rejected; they select the report
     * dialog's openChatButton when invoke runs.
     */
    public ComposableSingletonLambda(int kind) {
        this.kind = kind;
    }

    /**
     * The casts are done on every call, so a scope object of the wrong type raises
     * ClassCastException before the chosen target runs.
     */
    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.kind) {
            // Kinds 0 through 5 serve the diagnostics screen sections and cast the scope to
            // j0.c_2, unlike every later kind, so these kinds must be paired with a j0.c_2 scope.
            case 0: {
                return ComposableSingletons$DiagnosticsScreenKt.reportItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 1: {
                return ComposableSingletons$DiagnosticsScreenKt.estimateSectionItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 2: {
                return ComposableSingletons$DiagnosticsScreenKt.gnssSectionItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 3: {
                return ComposableSingletons$DiagnosticsScreenKt.radioSectionItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 4: {
                return ComposableSingletons$DiagnosticsScreenKt.sensorsSectionItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 5: {
                return ComposableSingletons$DiagnosticsScreenKt.logSectionItem((j0.c_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            // From kind 6 onward every branch casts the scope to h0.l1_2. Kinds 6 to 9 reach the
            // main activity and kinds 10 to 26 reach the map screen.
            case 6: {
                return ComposableSingletons$MainActivityKt.shareSearchYesButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 7: {
                return ComposableSingletons$MainActivityKt.geoReplaceNoButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 8: {
                return ComposableSingletons$MainActivityKt.geoReplaceYesButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 9: {
                return ComposableSingletons$MainActivityKt.geoReplaceNoButtonAlt((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 10: {
                return ComposableSingletons$MapScreenKt.countryYesButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 11: {
                return ComposableSingletons$MapScreenKt.voiceCloseButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 12: {
                return ComposableSingletons$MapScreenKt.countryNoButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 13: {
                return ComposableSingletons$MapScreenKt.voiceInstallButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 14: {
                return ComposableSingletons$MapScreenKt.downloadButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 15: {
                return ComposableSingletons$MapScreenKt.dataLaterButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 16: {
                return ComposableSingletons$MapScreenKt.skipDataButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 17: {
                return ComposableSingletons$MapScreenKt.dataUpdateButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 18: {
                return ComposableSingletons$MapScreenKt.downloadDataButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 19: {
                return ComposableSingletons$MapScreenKt.manualOkButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 20: {
                return ComposableSingletons$MapScreenKt.getCountryButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 21: {
                return ComposableSingletons$MapScreenKt.cancelButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 22: {
                return ComposableSingletons$MapScreenKt.navRouteHereButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 23: {
                return ComposableSingletons$MapScreenKt.testOffButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 24: {
                return ComposableSingletons$MapScreenKt.reportCloseButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 25: {
                return ComposableSingletons$MapScreenKt.placeForgetYesButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            case 26: {
                return ComposableSingletons$MapScreenKt.placeForgetNoButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            // Kind 27 reaches NeedMapKt's getCountryButton, which is a different function from the
            // MapScreenKt getCountryButton used by kind 20.
            case 27: {
                return ComposableSingletons$NeedMapKt.getCountryButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
            // Kind 28 and the statement after the switch both target the report dialog.
            case 28: {
                return ComposableSingletons$ReportDialogKt.closeButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
            }
        }
        // Every listed case returns, so control reaches here only when no case matched. That
        // covers kind 29 and any other value, such as -1 or 40.
        return ComposableSingletons$ReportDialogKt.openChatButton((h0.l1_2) scopeArg, (h1.n_2) composerArg, (Integer) changedArg);
    }
}
