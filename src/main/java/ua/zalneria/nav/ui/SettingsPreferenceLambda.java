/*
 * Captures only a kind and passes the one invoke argument to a settings function. The argument is
 * cast to MotionPreference for kind 0, or to Boolean for kind 1 and every other kind.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.motion.MotionPreference;

public final class SettingsPreferenceLambda
        implements e7.c_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;

    public SettingsPreferenceLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                MotionPreference preference = (MotionPreference) value;
                return SettingsScreenKt.motionAction(preference);
            }
            case 1: {
                // The Boolean stays boxed, so a null value reaches the target rather than failing
                // here.
                Boolean enabled = (Boolean) value;
                return SettingsScreenKt.createFlagAction(enabled);
            }
            default: {
                Boolean enabled = (Boolean) value;
                return SettingsScreenKt.createDisplayToggle(enabled);
            }
        }
    }
}
