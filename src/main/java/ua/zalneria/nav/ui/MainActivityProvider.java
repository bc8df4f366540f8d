/*
 * Zero-argument function bound to one MainActivity; kind picks one of five MainActivity methods,
 * with 0 to 3 calling the pending search and geo clear methods and every other value calling
 * onPermissionButtonClick.
 */
package ua.zalneria.nav.ui;

public final class MainActivityProvider implements e7.a_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityProvider(MainActivity mainActivity, int ordinal) {
        this.kind = ordinal;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        MainActivity mainActivity = this.activity;
        switch (ordinal) {
            case 0:
                return MainActivity.clearPendingSearchAction(mainActivity);
            case 1:
                return MainActivity.clearPendingSearchFromUi(mainActivity);
            case 2:
                return MainActivity.clearPendingSearch(mainActivity);
            case 3:
                return MainActivity.clearPendingGeo(mainActivity);
            // Reached for kind 4 and any value above it.
            default:
                return MainActivity.onPermissionButtonClick(mainActivity);
        }
    }
}
