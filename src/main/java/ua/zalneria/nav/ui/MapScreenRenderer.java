/*
 * Captures a NavUi, a supplier, a context, the NavState, three states and a second supplier. On
 * each three-argument invoke it forwards them, with the call's h0.y_2, h1.n_2 and int arguments,
 * to MapScreenKt.navPanelContent and returns its result.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.nav.engine.NavUi;

public final class MapScreenRenderer implements e7.f_2 {
    public final NavUi navUi;
    public final e7.a_2 supplier;
    public final Context context;
    public final NavState state;
    public final h1.w2_2 first;
    public final h1.w2_2 second;
    public final h1.e1_2 third;
    public final e7.a_2 fourth;

    /**
     * first and second arrive as h1.e1_2 but are kept as h1.w2_2, while third stays h1.e1_2.
     * navPanelContent receives them in exactly this declared order.
     */
    public MapScreenRenderer(NavUi navUi, e7.a_2 supplier, Context context, NavState state, h1.e1_2 first, h1.e1_2 second, h1.e1_2 third, e7.a_2 fourth) {
        this.navUi = navUi;
        this.supplier = supplier;
        this.context = context;
        this.state = state;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        h0.y_2 modifier = (h0.y_2) obj;
        h1.n_2 composer = (h1.n_2) obj2;
        // Unboxing throws NullPointerException on a null third argument.
        int intValue = ((Integer) obj3).intValue();

        Object result = MapScreenKt.navPanelContent(
                this.navUi,
                this.supplier,
                this.context,
                this.state,
                this.first,
                this.second,
                this.third,
                this.fourth,
                modifier,
                composer,
                intValue
        );

        return result;
    }
}
