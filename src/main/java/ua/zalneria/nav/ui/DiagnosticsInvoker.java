/*
 * A one-argument function object. It casts its input to j0.q_2 and passes it, after the eight
 * captured values, to DiagnosticsScreenKt.DiagnosticsScreenContent. The constructor takes h1.e1_2
 * for the four states but stores them in h1.w2_2 fields, which Java allows only when h1.e1_2 is a
 * subtype of h1.w2_2.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class DiagnosticsInvoker implements e7.c_2 {
    public final e7.a_2 action;
    public final String label;
    public final Context context;
    public final h1.w2_2 firstState;
    public final h1.w2_2 secondState;
    public final long longValue;
    public final h1.w2_2 thirdState;
    public final h1.w2_2 fourthState;

    public DiagnosticsInvoker(e7.a_2 action, String label, Context context, h1.e1_2 firstState, h1.e1_2 secondState, long longValue, h1.e1_2 thirdState, h1.e1_2 fourthState) {
        this.action = action;
        this.label = label;
        this.context = context;
        this.firstState = firstState;
        this.secondState = secondState;
        this.longValue = longValue;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
    }

    @Override
    public final Object invoke(Object obj) {
        // The input goes last, after the captured values, in the order DiagnosticsScreenContent
        // declares its parameters.
        j0.q_2 LazyColumn = (j0.q_2) obj;
        return DiagnosticsScreenKt.DiagnosticsScreenContent(this.action, this.label, this.context, this.firstState, this.secondState, this.longValue, this.thirdState, this.fourthState, LazyColumn);
    }
}
