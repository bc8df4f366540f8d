/*
 * Bundles a marker, two readable states, a NavState, an index array, a distance and two further
 * states. On each two-argument invoke it passes all of them, followed by the call's h1.n_2 and
 * unboxed int, to MapScreenKt.markerLayerContent.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.fusion.NavState;

public final class MapLayerRenderer implements e7.e_2 {
    public final MarkerTarget marker;
    public final h1.w2_2 first;
    public final h1.w2_2 second;
    public final NavState state;
    public final int[] indices;
    public final double distance;
    public final h1.e1_2 start;
    public final h1.e1_2 end;

    /**
     * The constructor takes its parameters in a different order from the one markerLayerContent
     * expects, so each assignment matches by name rather than by position.
     */
    public MapLayerRenderer(MarkerTarget markerTarget, h1.e1_2 startState, NavState navState, int[] indices, double distance, h1.e1_2 endState, h1.w2_2 firstState, h1.w2_2 secondState) {
        marker = markerTarget;
        first = firstState;
        second = secondState;
        state = navState;
        this.indices = indices;
        this.distance = distance;
        start = startState;
        end = endState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return MapScreenKt.markerLayerContent(this.marker, this.first, this.second, this.state, this.indices, this.distance, this.start, this.end, (h1.n_2) obj, ((Integer) obj2).intValue());
    }
}
