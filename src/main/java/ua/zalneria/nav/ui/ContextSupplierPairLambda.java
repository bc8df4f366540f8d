/*
 * Holds a Context, an h1.w2_2 and an h1.e1_2. When invoked with no arguments, it passes all three
 * in that order to one of three MapScreenKt functions picked by kind.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class ContextSupplierPairLambda
        implements e7.a_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final Context context;
    public final h1.w2_2 readState;
    public final h1.e1_2 mutableState;

    public ContextSupplierPairLambda(Context context, h1.w2_2 readState, h1.e1_2 mutableState, int kind) {
        this.kind = kind;
        this.context = context;
        this.readState = readState;
        this.mutableState = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return MapScreenKt.mapOverlayState(this.context, this.readState, this.mutableState);
            }
            case 1: {
                return MapScreenKt.mapContextAction(this.context, this.readState, this.mutableState);
            }
        }
        // Kind 2 and every value other than 0 and 1 reach mapRegionStep, because both listed cases
        // return.
        return MapScreenKt.mapRegionStep(this.context, this.readState, this.mutableState);
    }
}
