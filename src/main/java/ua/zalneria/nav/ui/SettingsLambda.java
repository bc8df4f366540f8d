/*
 * A three-argument function object that holds a Context and two states and dispatches by mode to
 * five SettingsScreenKt builders. Modes 0 to 3 expect an h0.y_2 as the first call value, while
 * mode 4 and any other value expect an h0.l1_2. Three constructors fill the same fields: two take
 * the mode explicitly, with the Context in different positions, and the third sets mode 0. Every
 * target receives context, state and otherState in that order, whichever constructor was used.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class SettingsLambda implements e7.f_2 {
    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final Context context;
    /**
     * Receives an h1.w2_2, or an h1.e1_2 through the second constructor; storing the latter
     * requires h1.e1_2 to be a subtype of h1.w2_2.
     */
    public final h1.w2_2 state;
    public final h1.w2_2 otherState;

    public SettingsLambda(Context context, h1.w2_2 state, h1.w2_2 otherState, int mode) {
        this.mode = mode;
        this.context = context;
        this.state = state;
        this.otherState = otherState;
    }

    /**
     * The Context comes second here, so arguments in the first constructor's order do not fit this
     * one.
     */
    public SettingsLambda(h1.e1_2 state, Context context, h1.e1_2 otherState, int mode) {
        this.mode = mode;
        this.state = state;
        this.context = context;
        this.otherState = otherState;
    }

    /**
     * Always mode 0, so invoke calls createRegionRow. The Context is the last parameter.
     */
    public SettingsLambda(h1.w2_2 state, h1.w2_2 otherState, Context context) {
        this.mode = 0;
        this.state = state;
        this.otherState = otherState;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                h0.y_2 columnScope = (h0.y_2) obj;
                h1.n_2 composer = (h1.n_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                return SettingsScreenKt.createRegionRow(this.context, this.state, this.otherState, columnScope, composer, intValue);
            case 1:
                h0.y_2 columnScope2 = (h0.y_2) obj;
                h1.n_2 composer2 = (h1.n_2) obj2;
                int intValue2 = ((Integer) obj3).intValue();
                return SettingsScreenKt.createAddressRow(this.context, this.state, this.otherState, columnScope2, composer2, intValue2);
            case 2:
                h0.y_2 columnScope3 = (h0.y_2) obj;
                h1.n_2 composer3 = (h1.n_2) obj2;
                int intValue3 = ((Integer) obj3).intValue();
                return SettingsScreenKt.createSettingsItem(this.context, this.state, this.otherState, columnScope3, composer3, intValue3);
            case 3:
                h0.y_2 columnScope4 = (h0.y_2) obj;
                h1.n_2 composer4 = (h1.n_2) obj2;
                int intValue4 = ((Integer) obj3).intValue();
                return SettingsScreenKt.buildSettingsRow(this.context, this.state, this.otherState, columnScope4, composer4, intValue4);
            // Unlike the other cases, the first value is cast to h0.l1_2. A value that is not an
            // h0.l1_2 passed with this mode throws ClassCastException.
            default:
                h0.l1_2 boxScope = (h0.l1_2) obj;
                h1.n_2 composer5 = (h1.n_2) obj2;
                int intValue5 = ((Integer) obj3).intValue();
                return SettingsScreenKt.composeCardZero(this.context, this.state, this.otherState, boxScope, composer5, intValue5);
        }
    }
}
