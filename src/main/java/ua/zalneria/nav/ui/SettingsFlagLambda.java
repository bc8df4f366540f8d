/*
 * Turns a captured boolean into a one-argument function over Settings. invoke casts its argument
 * to Settings and passes the boolean and that Settings to one of twenty-two static functions
 * chosen by kind, returning the callee's result. Kinds 0 and 1 target MapScreenKt and the rest
 * target SettingsScreenKt. The boolean never changes after construction, so each instance applies
 * one fixed value every time it is called.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.data.Settings;

public final class SettingsFlagLambda
        implements e7.c_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    /**
     * Passed unchanged to whichever target kind selects, on every call.
     */
    public final boolean enabled;

    public SettingsFlagLambda(int kind, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        boolean enabled = this.enabled;
        // The cast runs before the switch, so a non-Settings argument throws ClassCastException
        // whatever the kind, while null passes through to the target.
        Settings settings = (Settings) value;
        switch (kind) {
            // Case numbers do not track the number words in target names. Kind 8 calls
            // settingsFlagEight but kind 9 calls settingsFlagSeven, so match on the case label,
            // not the name.
            case 0: {
                return MapScreenKt.withMapFlag(enabled, settings);
            }
            case 1: {
                return MapScreenKt.withMapOption(enabled, settings);
            }
            case 2: {
                return SettingsScreenKt.withOption(enabled, settings);
            }
            case 3: {
                return SettingsScreenKt.withFlag(enabled, settings);
            }
            case 4: {
                return SettingsScreenKt.applyNotificationSetting(enabled, settings);
            }
            case 5: {
                return SettingsScreenKt.applyAutoSetting(enabled, settings);
            }
            case 6: {
                return SettingsScreenKt.withToggle(enabled, settings);
            }
            case 7: {
                return SettingsScreenKt.applyFlagToSettings(enabled, settings);
            }
            case 8: {
                return SettingsScreenKt.settingsFlagEight(enabled, settings);
            }
            case 9: {
                return SettingsScreenKt.settingsFlagSeven(enabled, settings);
            }
            case 10: {
                return SettingsScreenKt.applyVoiceSetting(enabled, settings);
            }
            case 11: {
                return SettingsScreenKt.withEnabled(enabled, settings);
            }
            case 12: {
                return SettingsScreenKt.settingsFlagFourteen(enabled, settings);
            }
            case 13: {
                return SettingsScreenKt.settingsFlagEleven(enabled, settings);
            }
            case 14: {
                return SettingsScreenKt.settingsFlagTwo(enabled, settings);
            }
            case 15: {
                return SettingsScreenKt.settingsFlagSeventeen(enabled, settings);
            }
            case 16: {
                return SettingsScreenKt.applyLanguageSetting(enabled, settings);
            }
            case 17: {
                return SettingsScreenKt.applyEnabledSetting(enabled, settings);
            }
            case 18: {
                return SettingsScreenKt.settingsFlagFifteen(enabled, settings);
            }
            case 19: {
                return SettingsScreenKt.withFlagSettingA(enabled, settings);
            }
            case 20: {
                return SettingsScreenKt.withAlerts(enabled, settings);
            }
        }
        // Kind 21 and any value no case matches land on settingsFlagSix.
        return SettingsScreenKt.settingsFlagSix(enabled, settings);
    }
}
