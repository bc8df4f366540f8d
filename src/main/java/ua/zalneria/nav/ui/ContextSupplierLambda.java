/*
 * Binds one Context to one of twenty-one no-argument actions chosen by kind. The targets span the
 * map screen, navigation data section, need-map, report dialog and settings screens. invoke copies
 * kind and context into locals and runs the selected static function with the context as its only
 * argument, returning its result. The Context is the only captured value, so kind alone decides
 * which of these functions a call reaches.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class ContextSupplierLambda
        implements e7.a_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final Context context;

    /**
     * The constructor takes the context first and kind second, the reverse of field order. Because
     * the two types differ, swapping the arguments would not compile.
     */
    public ContextSupplierLambda(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Context context = this.context;
        // Kinds 0 to 9 go to MapScreenKt, 10 to 12 to NavDataSectionKt and 13 to 15 to NeedMapKt.
        // Kinds 16 and 17 go to ReportDialogKt, and 18 onward go to SettingsScreenKt.
        switch (kind) {
            case 0: {
                return MapScreenKt.mapScreenOnStart(context);
            }
            case 1: {
                return MapScreenKt.mapScreenDialogAction(context);
            }
            case 2: {
                return MapScreenKt.dataPrompt(context);
            }
            case 3: {
                return MapScreenKt.previewCardFooterAction(context);
            }
            case 4: {
                return MapScreenKt.mapScreen65Content(context);
            }
            case 5: {
                return MapScreenKt.mapStart(context);
            }
            case 6: {
                return MapScreenKt.mapScreenSettingsContent(context);
            }
            case 7: {
                return MapScreenKt.mapScreenContextAction(context);
            }
            case 8: {
                return MapScreenKt.mapScreen37Content(context);
            }
            case 9: {
                return MapScreenKt.mapScreenEffect(context);
            }
            case 10: {
                return NavDataSectionKt.resumeRegionDownload(context);
            }
            case 11: {
                return NavDataSectionKt.startCountryDownload(context);
            }
            case 12: {
                return NavDataSectionKt.enqueueCountryDownload(context);
            }
            case 13: {
                return NeedMapKt.startCountryClick(context);
            }
            case 14: {
                return NeedMapKt.startCountryButtonClick(context);
            }
            case 15: {
                return NeedMapKt.startCountryFromEndGap(context);
            }
            case 16: {
                return ReportDialogKt.openChannelLink(context);
            }
            case 17: {
                return ReportDialogKt.openAuthorLink(context);
            }
            case 18: {
                return SettingsScreenKt.contextVoiceAction(context);
            }
            case 19: {
                return SettingsScreenKt.openTtsSettings(context);
            }
        }
        // Reached for kind 20 and for any unmatched value, such as -1 or 99, because every case
        // above returns directly.
        return SettingsScreenKt.onVoiceSettingsClick(context);
    }
}
