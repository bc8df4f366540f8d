/*
 * Captures a Context, a subject, a w2_2 state, a long value and an extra object once. On each
 * three-argument invoke it hands them, together with the call's own arguments, to a diagnostics or
 * map-screen content function chosen by variant. Three constructors fill the same fields from
 * different parameter lists, and the third fixes the variant at 4. Because subject and extra are
 * stored as Object, invoke casts them back to the types the chosen target expects.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import e7.a_2;
import e7.f_2;
import h0.y_2;
import h1.e1_2;
import h1.n_2;
import h1.w2_2;
import j0.c_2;
import ua.zalneria.core.fusion.NavState;

public final class DiagnosticsContextFunction implements f_2 {
    public final Context context;
    public final w2_2 state;
    public final int variant;
    public final Object extra;
    /**
     * Passed unchanged as the long argument of every target.
     */
    public final long value;
    public final Object subject;

    public DiagnosticsContextFunction(Context context, String subject, w2_2 state, long value, w2_2 extra, int variant) {
        this.variant = variant;
        this.context = context;
        this.subject = subject;
        this.state = state;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Stores the same fields as the first constructor with parameters in another order; overload
     * resolution picks by parameter types, so both orders yield identical field values for the
     * same inputs.
     */
    public DiagnosticsContextFunction(String subject, Context context, w2_2 state, w2_2 extra, long value, int variant) {
        this.variant = variant;
        this.subject = subject;
        this.context = context;
        this.state = state;
        this.extra = extra;
        this.value = value;
    }

    /**
     * Puts the e1_2 into the w2_2-typed state field and the a_2 into extra, and forces variant 4
     * so that invoke always reaches infoPanelContent with a NavState subject.
     */
    public DiagnosticsContextFunction(NavState subject, Context context, a_2 extra, e1_2 state, long value) {
        this.variant = 4;
        this.subject = subject;
        this.context = context;
        this.extra = extra;
        this.state = state;
        this.value = value;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        // Cases 0 and 1 expect p1 to be a y_2 and cases 2 and 3 a c_2; all four cast subject to
        // String and extra to w2_2.
        switch (this.variant) {
            case 0:
                return DiagnosticsScreenKt.NavStateGroupContent(this.context, (String) this.subject, this.state, this.value, (w2_2) this.extra, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 1:
                return DiagnosticsScreenKt.CellGroupContent(this.context, (String) this.subject, this.state, this.value, (w2_2) this.extra, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 2:
                return DiagnosticsScreenKt.NavStateGroupItem(this.context, (String) this.subject, this.state, this.value, (w2_2) this.extra, (c_2) p1, (n_2) p2, ((Integer) p3).intValue());
            case 3:
                return DiagnosticsScreenKt.CellGroupItem(this.context, (String) this.subject, this.state, this.value, (w2_2) this.extra, (c_2) p1, (n_2) p2, ((Integer) p3).intValue());
            // Requires subject to be a NavState and extra an a_2; with a String subject this cast
            // throws ClassCastException.
            default:
                return MapScreenKt.infoPanelContent((NavState) this.subject, this.context, (a_2) this.extra, this.state, this.value, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
        }
    }
}
