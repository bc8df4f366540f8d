/*
 * A one-argument function object that holds a Context and two states. Mode 0 treats the input as a
 * String and calls SettingsScreenKt.createStringSelectAction. Any other mode unboxes the input as
 * a Boolean for onMapToggle. The input type therefore depends on the mode, and a mismatch throws
 * ClassCastException inside invoke.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class SettingsPairLambda implements e7.c_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public final Context context;

    public final h1.w2_2 state;

    public final h1.w2_2 otherState;

    public SettingsPairLambda(Context context, h1.w2_2 state, h1.w2_2 otherState, int mode) {
        this.mode = mode;
        this.context = context;
        this.state = state;
        this.otherState = otherState;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                String value = (String) obj;
                return SettingsScreenKt.createStringSelectAction(this.context, this.state, this.otherState, value);
            default:
                // Unboxing a null input throws NullPointerException here.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return SettingsScreenKt.onMapToggle(this.context, this.state, this.otherState, booleanValue);
        }
    }
}
