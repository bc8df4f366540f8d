/*
 * Holds a Context, two w2_2 states and a long, and on invoke forwards them with the call's
 * arguments to the GNSS group content or GNSS group item function of DiagnosticsScreenKt. Variant
 * 0 selects the content function and expects a y_2 first argument; every other variant selects the
 * item function and expects a c_2.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import e7.f_2;
import h0.y_2;
import h1.n_2;
import h1.w2_2;
import j0.c_2;

public final class DiagnosticsLatLonFunction implements f_2 {
    public final Context context;
    public final long value;
    public final int variant;
    public final w2_2 firstState;
    public final w2_2 secondState;

    public DiagnosticsLatLonFunction(Context context, w2_2 firstState, w2_2 secondState, long value, int variant) {
        this.variant = variant;
        this.context = context;
        this.firstState = firstState;
        this.secondState = secondState;
        this.value = value;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        // The third argument is unboxed from Integer, so a null there throws NullPointerException
        // in either branch.
        switch (this.variant) {
            case 0:
                return DiagnosticsScreenKt.GnssGroupContent(this.context, this.firstState, this.secondState, this.value, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
            default:
                return DiagnosticsScreenKt.GnssGroupItem(this.context, this.firstState, this.secondState, this.value, (c_2) p1, (n_2) p2, ((Integer) p3).intValue());
        }
    }
}
