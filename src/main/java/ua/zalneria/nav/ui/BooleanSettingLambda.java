/*
 * Takes one value, unboxes it as a Boolean and passes it, with the stored Context and state, to
 * one of three SettingsScreenKt functions chosen by mode. A null or non-Boolean input fails at the
 * unboxing, before any setting code runs.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class BooleanSettingLambda implements e7.c_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final Context context;
    public final h1.w2_2 state;

    /**
     * Mode is the last parameter here, whereas ActivityLambda takes it first.
     */
    public BooleanSettingLambda(Context context, h1.w2_2 state, int mode) {
        this.mode = mode;
        this.context = context;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (this.mode) {
            case 0:
                return SettingsScreenKt.contextFlagEleven(this.context, this.state, booleanValue);
            case 1:
                return SettingsScreenKt.contextFlagSeventeen(this.context, this.state, booleanValue);
            // Every mode other than 0 and 1 calls contextFlagAction.
            default:
                return SettingsScreenKt.contextFlagAction(this.context, this.state, booleanValue);
        }
    }
}
