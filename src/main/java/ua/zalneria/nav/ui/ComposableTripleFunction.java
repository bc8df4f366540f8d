/*
 * Routes a three-argument invoke to one of seven ReportDialog and SettingsScreen button functions,
 * chosen by the variant given at construction. The l1_2, n_2 and Integer arguments are cast and
 * passed through in the same order, and the target's result is returned as is.
 */
package ua.zalneria.nav.ui;

import e7.f_2;
import h0.l1_2;
import h1.n_2;

public final class ComposableTripleFunction implements f_2 {
    public final int variant;

    public ComposableTripleFunction(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        // Values 0–5 map one to one; any other value, such as 6 or -1, lands in
        // voiceInstallButton.
        switch (this.variant) {
            case 0:
                return ComposableSingletons$ReportDialogKt.sendButton((l1_2) p1, (n_2) p2, (Integer) p3);
            case 1:
                return ComposableSingletons$ReportDialogKt.authorButton((l1_2) p1, (n_2) p2, (Integer) p3);
            case 2:
                return ComposableSingletons$SettingsScreenKt.downloadButton((l1_2) p1, (n_2) p2, (Integer) p3);
            case 3:
                return ComposableSingletons$SettingsScreenKt.pauseButton((l1_2) p1, (n_2) p2, (Integer) p3);
            case 4:
                return ComposableSingletons$SettingsScreenKt.resumeButton((l1_2) p1, (n_2) p2, (Integer) p3);
            case 5:
                return ComposableSingletons$SettingsScreenKt.deleteButton((l1_2) p1, (n_2) p2, (Integer) p3);
            default:
                return ComposableSingletons$SettingsScreenKt.voiceInstallButton((l1_2) p1, (n_2) p2, (Integer) p3);
        }
    }
}
