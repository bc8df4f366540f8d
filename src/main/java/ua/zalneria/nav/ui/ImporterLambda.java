/*
 * Pairs one h1.e1_2 with a kind and receives a single value on invoke. The value is cast to what
 * the chosen target needs. That is a String message for the settings importer, a u2.u_2 for the
 * map track content or a String query for the search overlay. Otherwise it is a Boolean for the
 * report dialog's recordings setting.
 */
package ua.zalneria.nav.ui;

public final class ImporterLambda
        implements e7.c_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final h1.e1_2 state;

    public ImporterLambda(h1.e1_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                h1.e1_2 state = this.state;
                String message = (String) value;
                return SettingsScreenKt$SettingsScreen$importer$1$1$1$1.setImportMessage(state, message);
            }
            case 1: {
                h1.e1_2 state = this.state;
                u2.u_2 trackState = (u2.u_2) value;
                return MapScreenKt.mapScreenTrackContent(state, trackState);
            }
            case 2: {
                h1.e1_2 state = this.state;
                String query = (String) value;
                return MapScreenKt.searchOverlay(state, query);
            }
            default:
                break;
        }
        h1.e1_2 state = this.state;
        // Kind 3 and every unmatched kind unbox a Boolean here, so a null value throws
        // NullPointerException.
        boolean withRecordings = (Boolean) value;
        return ReportDialogKt.setWithRecordings(state, withRecordings);
    }
}
