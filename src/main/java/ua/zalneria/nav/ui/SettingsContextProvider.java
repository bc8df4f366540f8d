/*
 * Zero-argument function bound to a Context and an Oblast; kind 0 calls
 * SettingsScreenKt.createOblastAction and any other value calls oblastItemThree, both with the
 * stored pair.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.nav.maps.Oblast;

public final class SettingsContextProvider implements e7.a_2 {
    public final int kind;
    public final Context context;
    public final Oblast oblast;

    public SettingsContextProvider(Context context, Oblast oblast, int ordinal) {
        this.kind = ordinal;
        this.context = context;
        this.oblast = oblast;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        Context context = this.context;
        Oblast oblast = this.oblast;

        switch (ordinal) {
            case 0:
                return SettingsScreenKt.createOblastAction(context, oblast);

            // Reached for kind 1 and any other value except 0.
            default:
                return SettingsScreenKt.oblastItemThree(context, oblast);
        }
    }
}
