/*
 * Holds a mode number, a receiver and an argument, and when invoked with two more values passes
 * all four to one of seven static functions chosen by mode. Modes 0 to 3 call into MainActivity,
 * mode 4 calls MapScreenKt, mode 5 calls SettingsScreenKt, and every other mode calls UiKt. Each
 * case casts the stored objects to the types its target expects. A receiver or argument of the
 * wrong type therefore fails with ClassCastException only when invoke runs, not when the object is
 * built.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.core.search.SearchHit;

public final class ActivityLambda implements e7.e_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    /**
     * Cast to MainActivity in modes 0 to 3, to Context in mode 4, to e7.c_2 in mode 5 and to
     * d1.l0_2 otherwise, so its type must match the mode.
     */
    public final Object receiver;

    /**
     * Its expected type also changes with mode; in mode 3, for example, it must be an h1.d1_2.
     */
    public final Object argument;

    public ActivityLambda(int mode, Object receiver, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return MainActivity.access$NeedMapScreen((MainActivity) this.receiver, (h1.w2_2) this.argument, (h1.n_2) obj, (Integer) obj2);
            case 1:
                return MainActivity.access$searchSettingsPrompt((MainActivity) this.receiver, (String) this.argument, (h1.n_2) obj, (Integer) obj2);
            case 2:
                return MainActivity.access$recentsForQuery((MainActivity) this.receiver, (SearchHit) this.argument, (h1.n_2) obj, (Integer) obj2);
            case 3:
                return MainActivity.access$queryFor((MainActivity) this.receiver, (h1.d1_2) this.argument, (h1.n_2) obj, (Integer) obj2);
            case 4:
                return MapScreenKt.placeSlotContent((Context) this.receiver, (Places.Slot) this.argument, (h1.n_2) obj, (Integer) obj2);
            case 5:
                // Mode 5 is the only case that casts the first call value to Integer rather than
                // h1.n_2.
                return SettingsScreenKt.handleIndexedSetting((e7.c_2) this.receiver, (Context) this.argument, (Integer) obj, (Integer) obj2);
            // Any mode outside 0 to 5, including a negative one, reaches this call.
            default:
                return UiKt.themedContent((d1.l0_2) this.receiver, (e7.e_2) this.argument, (h1.n_2) obj, (Integer) obj2);
        }
    }
}
