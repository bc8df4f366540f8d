/*
 * Packs a marker target, a NavState, an int array, a double and four states into a no-argument
 * a_2, so the marker logic runs only when invoke is called. Variant 0 calls markerTargetAction and
 * any other variant calls updateMarkerTarget. Both get the same eight values in the same order,
 * and their result is returned.
 */
package ua.zalneria.nav.ui;

import e7.a_2;
import h1.e1_2;
import h1.w2_2;
import ua.zalneria.core.fusion.NavState;

public final class MapScreenThunk implements a_2 {
    public final int variant;
    public final double value;
    public final e1_2 targetState;
    public final NavState navState;
    public final e1_2 extraState;
    public final MarkerTarget target;
    public final w2_2 firstState;
    public final w2_2 secondState;
    /**
     * Stored by reference, so the target receives this same array, and element changes made on
     * either side are visible to the other.
     */
    public final int[] values;

    /**
     * The variant is the last parameter but is checked first in invoke; the other eight parameters
     * keep the order of the call arguments.
     */
    public MapScreenThunk(MarkerTarget target, e1_2 targetState, NavState navState, int[] values, double value, e1_2 extraState, w2_2 firstState, w2_2 secondState, int variant) {
        this.variant = variant;
        this.target = target;
        this.targetState = targetState;
        this.navState = navState;
        this.values = values;
        this.value = value;
        this.extraState = extraState;
        this.firstState = firstState;
        this.secondState = secondState;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return MapScreenKt.markerTargetAction(
                        this.target,
                        this.targetState,
                        this.navState,
                        this.values,
                        this.value,
                        this.extraState,
                        this.firstState,
                        this.secondState);
            default:
                return MapScreenKt.updateMarkerTarget(
                        this.target,
                        this.targetState,
                        this.navState,
                        this.values,
                        this.value,
                        this.extraState,
                        this.firstState,
                        this.secondState);
        }
    }
}
