/*
 * Holds the data for a list panel. On each three-argument invoke it passes that data, together
 * with the call's h0.y_2, h1.n_2 and int arguments, to MapScreenKt.listPanelContent.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import java.util.List;

public final class MapScreenComposable implements e7.f_2 {
    public final Context context;
    public final int count;
    public final boolean flag;
    public final h1.e1_2 secondary;
    public final h1.w2_2 primary;
    public final String title;
    public final List items;

    /**
     * primaryState is stored in a field typed h1.w2_2, while secondaryState keeps its h1.e1_2
     * type; listPanelContent receives them in the order primary, items, secondary.
     */
    public MapScreenComposable(String str, boolean flag, int count, Context context, h1.e1_2 primaryState, List list, h1.e1_2 secondaryState) {
        title = str;
        this.flag = flag;
        this.count = count;
        this.context = context;
        primary = primaryState;
        items = list;
        secondary = secondaryState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return MapScreenKt.listPanelContent(this.title, this.flag, this.count, this.context, this.primary, this.items, this.secondary, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
    }
}
