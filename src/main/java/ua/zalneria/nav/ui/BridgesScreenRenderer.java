/*
 * Captures a supplier, a date format, a context and three states at construction. On each
 * three-argument invoke it forwards them, followed by the call's h0.r_2, h1.n_2 and int arguments,
 * to BridgesScreenKt.bridgesScaffoldContent and returns that result unchanged.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import java.text.SimpleDateFormat;

public final class BridgesScreenRenderer implements e7.f_2 {
    public final e7.a_2 supplier;
    public final SimpleDateFormat format;
    public final h1.w2_2 first;
    public final Context context;
    public final h1.w2_2 second;
    public final h1.w2_2 third;

    /**
     * The three states are accepted as h1.e1_2 but stored in h1.w2_2 fields, which compiles only
     * because h1.e1_2 is assignable to h1.w2_2.
     */
    public BridgesScreenRenderer(e7.a_2 supplier, SimpleDateFormat simpleDateFormat,
                                 h1.e1_2 firstState, Context context,
                                 h1.e1_2 secondState, h1.e1_2 thirdState) {
        this.supplier = supplier;
        this.format = simpleDateFormat;
        this.first = firstState;
        this.context = context;
        this.second = secondState;
        this.third = thirdState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Each cast throws ClassCastException if the caller passes another type, and unboxing a
        // null third argument throws NullPointerException.
        h0.r_2 paddingValues = (h0.r_2) obj;
        h1.n_2 composer = (h1.n_2) obj2;
        int intValue = ((Integer) obj3).intValue();

        Object result = BridgesScreenKt.bridgesScaffoldContent(
                this.supplier,
                this.format,
                this.first,
                this.context,
                this.second,
                this.third,
                paddingValues,
                composer,
                intValue
        );

        return result;
    }
}
