/*
 * A zero-argument supplier that passes a stored context and string to one of two functions, with
 * the constructor's parameter order choosing which one.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class ContextTextSupplier implements e7.a_2 {
    public final int variant;
    public final Context context;
    public final String query;

    /**
     * Passing the Context first selects variant 1, which calls MapScreenKt.mapScreenCallback.
     */
    public ContextTextSupplier(Context context, String str) {
        variant = 1;
        this.context = context;
        query = str;
    }

    @Override
    public final Object invoke() {
        if (this.variant != 0) {
            return MapScreenKt.mapScreenCallback(this.context, this.query);
        }
        String str = this.query;
        return BridgesScreenKt.openLink(this.context, str);
    }

    /**
     * Passing the String first selects variant 0, which hands the string to
     * BridgesScreenKt.openLink.
     */
    public ContextTextSupplier(String str, Context context) {
        variant = 0;
        query = str;
        this.context = context;
    }
}
