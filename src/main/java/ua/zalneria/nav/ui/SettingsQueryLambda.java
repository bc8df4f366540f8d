/*
 * Binds one String and applies it, by mode, to the single call value. Mode 0 passes an e3.y_2 to
 * MapScreenKt.viewModeButtonContent. Modes 1 to 3 and the default pass a Settings object, each to
 * a different SettingsScreenKt function.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.data.Settings;

public final class SettingsQueryLambda implements e7.c_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public final String value;

    public SettingsQueryLambda(String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        // Every case passes this same stored string as its first argument.
        String str = this.value;
        switch (mode) {
            case 0:
                return MapScreenKt.viewModeButtonContent(str, (e3.y_2) obj);
            case 1:
                return SettingsScreenKt.withVoice(str, (Settings) obj);
            case 2:
                return SettingsScreenKt.applyPickedValue(str, (Settings) obj);
            case 3:
                return SettingsScreenKt.applyTextSetting(str, (Settings) obj);
            // Mode 4 and every out-of-range value reach applyStringSetting.
            default:
                return SettingsScreenKt.applyStringSetting(str, (Settings) obj);
        }
    }
}
