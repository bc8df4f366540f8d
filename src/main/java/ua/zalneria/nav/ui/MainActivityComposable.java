/*
 * Two-argument function bound to one MainActivity that casts its arguments to a composer and an
 * Integer and passes them to one of three MainActivity composables chosen by kind.
 */
package ua.zalneria.nav.ui;

public final class MainActivityComposable implements e7.e_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityComposable(MainActivity mainActivity, int ordinal) {
        this.kind = ordinal;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int ordinal = this.kind;
        h1.n_2 composer = (h1.n_2)p1;
        // Unboxing p2 throws NullPointerException if it is null; kind 2 and any higher value
        // render AppThemeContent.
        int version = (Integer)p2;
        MainActivity activity = this.activity;

        switch (ordinal) {
            case 0:
                return MainActivity.showPermissionPrompt(activity, composer, version);
            case 1:
                return MainActivity.GeoDialog(activity, composer, version);
            default:
                return MainActivity.AppThemeContent(activity, composer, version);
        }
    }
}
