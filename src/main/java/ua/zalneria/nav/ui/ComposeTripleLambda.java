/*
 * Carries five captured objects and a kind. On a three-argument invoke it casts them to the types
 * the chosen target expects, then forwards them with the scope, h1.n_2 and the unboxed int. Kind 0
 * feeds the map screen's status dot label, and kind 1 feeds the navigation data section's data
 * status group. Any other kind feeds a maneuver card box in NavPartsKt. What first through fifth
 * mean changes with kind, so the constructor arguments must be given in the order the chosen
 * branch reads them.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.core.route.Maneuver;

public final class ComposeTripleLambda
        implements e7.f_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Kind comes last here. The five objects are stored untyped and are checked only by the casts
     * in invoke, so a wrong type surfaces as ClassCastException at call time, not at construction.
     */
    public ComposeTripleLambda(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                Context context = (Context) this.first;
                StatusDotKind kind = (StatusDotKind) this.second;
                NavState navState = (NavState) this.third;
                e7.a_2 openTest = (e7.a_2) this.fourth;
                h1.e1_2 dismissed = (h1.e1_2) this.fifth;
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                // Unboxing changedArg throws NullPointerException if it is null; the same holds in
                // the other two branches.
                int changed = (Integer) changedArg;
                return MapScreenKt.statusDotLabelContent(context, kind, navState, openTest, dismissed, boxScope, composer, changed);
            }
            case 1: {
                Context context = (Context) this.first;
                h1.w2_2 firstState = (h1.w2_2) this.second;
                d.k_2 stateHolder = (d.k_2) this.third;
                h1.w2_2 secondState = (h1.w2_2) this.fourth;
                h1.w2_2 thirdState = (h1.w2_2) this.fifth;
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return NavDataSectionKt.dataStatusGroup(context, firstState, stateHolder, secondState, thirdState, boxScope, composer, changed);
            }
        }
        // Every kind except 0 and 1 lands here. The fields are then cast to a Maneuver, three
        // Strings and a q6.h_2, and the scope to h0.t rather than the h0.y_2 used above.
        Maneuver maneuver = (Maneuver) this.first;
        String firstText = (String) this.second;
        String secondText = (String) this.third;
        String thirdText = (String) this.fourth;
        q6.h_2 junction = (q6.h_2) this.fifth;
        h0.t contentScope = (h0.t) scopeArg;
        h1.n_2 composer = (h1.n_2) composerArg;
        int changed = (Integer) changedArg;
        return NavPartsKt.maneuverCardBox(maneuver, firstText, secondText, thirdText, junction, contentScope, composer, changed);
    }
}
