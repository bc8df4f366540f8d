/*
 * Stores the eleven values the map screen's data prompt needs and passes them all on each
 * three-argument invoke to MapScreenKt.dataPromptContent, followed by the y_2, n_2 and unboxed int
 * call arguments. There is no variant, so every call takes the same path.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import e7.a_2;
import e7.f_2;
import h0.y_2;
import h1.e1_2;
import h1.n_2;
import h1.w2_2;
import ua.zalneria.nav.engine.Manifest2;
import ua.zalneria.nav.engine.Region;

public final class MapScreenBuilder implements f_2 {
    public final boolean secondFlag;
    public final Context context;
    public final a_2 firstAction;
    public final a_2 secondAction;
    public final w2_2 firstState;
    public final Region region;
    public final boolean firstFlag;
    public final Manifest2 manifest;
    public final w2_2 secondState;

    /**
     * Parameter order matches the argument order in invoke. A new value must be added to both
     * lists at the same position.
     */
    public MapScreenBuilder(boolean firstFlag, String text, boolean secondFlag, Manifest2 manifest, Region region, a_2 firstAction, Context context, a_2 secondAction, e1_2 firstState, e1_2 secondState, e1_2 mutableState) {
        this.firstFlag = firstFlag;
        this.text = text;
        this.secondFlag = secondFlag;
        this.manifest = manifest;
        this.region = region;
        this.firstAction = firstAction;
        this.context = context;
        this.secondAction = secondAction;
        this.firstState = firstState;
        this.secondState = secondState;
        this.mutableState = mutableState;
    }

    /**
     * Declared after the constructor but assigned in it, as every final field must be before
     * construction ends.
     */
    public final String text;
    public final e1_2 mutableState;

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        return MapScreenKt.dataPromptContent(this.firstFlag, this.text, this.secondFlag, this.manifest, this.region, this.firstAction, this.context, this.secondAction, this.firstState, this.secondState, this.mutableState, (y_2) p1, (n_2) p2, ((Integer) p3).intValue());
    }
}
