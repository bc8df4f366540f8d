/*
 * A two-argument function object bound to a Context that picks one of four MapScreenKt functions
 * by mode. Mode 0 calls mapScreenEndAction, mode 1 calls mapScreen41Content, mode 2 calls
 * mapScreenCalloutContent and any other value calls mapOverlay. Each branch casts the first value
 * to h1.n_2 and unboxes the second as Integer before the call, so wrong argument types fail inside
 * invoke.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class MapContextLambda implements e7.e_2 {
    public final Context context;

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    /**
     * The Context comes first and the mode second, the reverse of ActivityLambda's order.
     */
    public MapContextLambda(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                h1.n_2 composer = (h1.n_2) obj;
                int intValue = ((Integer) obj2).intValue();
                return MapScreenKt.mapScreenEndAction(this.context, composer, intValue);
            case 1:
                h1.n_2 composer2 = (h1.n_2) obj;
                int intValue2 = ((Integer) obj2).intValue();
                return MapScreenKt.mapScreen41Content(this.context, composer2, intValue2);
            case 2:
                h1.n_2 composer3 = (h1.n_2) obj;
                int intValue3 = ((Integer) obj2).intValue();
                return MapScreenKt.mapScreenCalloutContent(this.context, composer3, intValue3);
            // Mode 3 and every out-of-range value draw the overlay.
            default:
                h1.n_2 composer4 = (h1.n_2) obj;
                int intValue4 = ((Integer) obj2).intValue();
                return MapScreenKt.mapOverlay(this.context, composer4, intValue4);
        }
    }
}
