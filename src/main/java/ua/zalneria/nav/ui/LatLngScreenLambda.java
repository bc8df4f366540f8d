/*
 * Captures a LatLng, a label, a Context, an e7.a_2 and two states. On invoke it passes all six,
 * with the two call values, to MapScreenKt.manualFixDialogContent. There is a single behaviour and
 * no mode.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import org.maplibre.android.geometry.LatLng;

public final class LatLngScreenLambda implements e7.e_2 {
    public final LatLng latLng;
    public final String label;
    public final Context context;
    public final e7.a_2 action;
    public final h1.e1_2 mutableState;
    /**
     * Declared as h1.w2_2 while the constructor takes h1.e1_2, which Java allows only when h1.e1_2
     * is a subtype of h1.w2_2.
     */
    public final h1.w2_2 readState;

    public LatLngScreenLambda(LatLng latLng, String label, Context context, e7.a_2 action, h1.e1_2 mutableState, h1.e1_2 readState) {
        this.latLng = latLng;
        this.label = label;
        this.context = context;
        this.action = action;
        this.mutableState = mutableState;
        this.readState = readState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        h1.n_2 composer = (h1.n_2) obj;
        // A null second call value throws NullPointerException here, during unboxing.
        int intValue = ((Integer) obj2).intValue();
        return MapScreenKt.manualFixDialogContent(this.latLng, this.label, this.context, this.action, this.mutableState, this.readState, composer, intValue);
    }
}
