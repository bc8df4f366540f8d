/*
 * Zero-argument function bound to one Oblast: kind 0 calls SettingsScreenKt.oblastItemTwo and any
 * other kind calls oblastItemAction, both with the stored oblast.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.maps.Oblast;

public final class OblastProvider implements e7.a_2 {
    public final int kind;
    public final Oblast oblast;

    public OblastProvider(Oblast oblast, int ordinal) {
        this.kind = ordinal;
        this.oblast = oblast;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        Oblast oblast = this.oblast;
        switch (ordinal) {
            case 0:
                return SettingsScreenKt.oblastItemTwo(oblast);
            default:
                return SettingsScreenKt.oblastItemAction(oblast);
        }
    }
}
