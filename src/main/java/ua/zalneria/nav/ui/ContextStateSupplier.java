/*
 * A no-argument function object. When invoked, it passes the stored h0.y_2 and Context to
 * DiagnosticsScreenKt.openAppSettings for mode 0, or to SettingsScreenKt.contextAction for any
 * other mode, and returns that call's result.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class ContextStateSupplier implements e7.a_2 {
    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final h0.y_2 scope;
    public final Context context;

    public ContextStateSupplier(h0.y_2 scope, Context context, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return DiagnosticsScreenKt.openAppSettings(this.scope, this.context);
            // Every nonzero mode takes this branch, negative values included.
            default:
                return SettingsScreenKt.contextAction(this.scope, this.context);
        }
    }
}
