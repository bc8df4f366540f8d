/*
 * Captures the whole set of map screen values, twenty-four in all. On invoke it passes them, with
 * the three call values, to MapScreenKt.mapScreenMainContent and returns that call's result. The
 * first call value is cast to h0.t, the second is cast to h1.n_2 and the third is unboxed as
 * Integer. No field is reassigned after construction, so each invoke passes the same references.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.core.route.CameraAlert;
import ua.zalneria.core.route.Route;
import ua.zalneria.core.route.SpeedLimit;

public final class MapStateLambda implements e7.f_2 {
    public final org.maplibre.android.maps.f0_2 map;
    /**
     * Only the array reference is stored, so writes to its elements by any holder of that array
     * are seen by later invokes.
     */
    public final int[] mapView;
    /**
     * The constructor takes this and routeState as h1.e1_2 but stores them as h1.w2_2, which Java
     * allows only when h1.e1_2 is a subtype of h1.w2_2.
     */
    public final h1.w2_2 zoomState;
    public final MarkerTarget target;
    public final NavState navState;
    public final h1.w2_2 routeState;
    public final Route route;
    public final Context context;
    public final e7.c_2 callback;
    public final boolean flag;
    public final HighwayMode highwayMode;
    public final h1.e1_2 showHighway;
    public final h1.e1_2 locationState;
    public final double zoom;
    public final h1.e1_2 trackState;
    public final boolean otherFlag;
    public final CameraAlert cameraAlert;
    /**
     * A boxed Double, so it can hold null and passes it through as is.
     */
    public final Double maxSpeed;
    public final h1.e1_2 regionOrderState;
    public final h1.e1_2 suppressedCameras;
    public final h1.e1_2 hideOverlayAddress;
    public final SpeedLimit speedLimit;
    public final h1.e1_2 showPermanentHomeEntry;
    public final h1.e1_2 manualFixState;

    /**
     * The parameter order must match the field order used in invoke. Two booleans (flag,
     * otherFlag) and many h1.e1_2 parameters share types, so swapping two of them compiles without
     * error and routes the wrong value.
     */
    public MapStateLambda(org.maplibre.android.maps.f0_2 map, int[] mapView, h1.e1_2 zoomState, MarkerTarget target, NavState navState, h1.e1_2 routeState, Route route,
            Context context, e7.c_2 callback, boolean flag, HighwayMode highwayMode, h1.e1_2 showHighway, h1.e1_2 locationState, double zoom, h1.e1_2 trackState, boolean otherFlag,
            CameraAlert cameraAlert, Double maxSpeed, h1.e1_2 regionOrderState, h1.e1_2 suppressedCameras, h1.e1_2 hideOverlayAddress, SpeedLimit speedLimit, h1.e1_2 showPermanentHomeEntry, h1.e1_2 manualFixState) {
        this.map = map;
        this.mapView = mapView;
        this.zoomState = zoomState;
        this.target = target;
        this.navState = navState;
        this.routeState = routeState;
        this.route = route;
        this.context = context;
        this.callback = callback;
        this.flag = flag;
        this.highwayMode = highwayMode;
        this.showHighway = showHighway;
        this.locationState = locationState;
        this.zoom = zoom;
        this.trackState = trackState;
        this.otherFlag = otherFlag;
        this.cameraAlert = cameraAlert;
        this.maxSpeed = maxSpeed;
        this.regionOrderState = regionOrderState;
        this.suppressedCameras = suppressedCameras;
        this.hideOverlayAddress = hideOverlayAddress;
        this.speedLimit = speedLimit;
        this.showPermanentHomeEntry = showPermanentHomeEntry;
        this.manualFixState = manualFixState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        h0.t layoutScope = (h0.t) obj;
        h1.n_2 composer = (h1.n_2) obj2;
        int intValue = ((Integer) obj3).intValue();
        // The arguments follow the constructor order, with the three call values added last.
        return MapScreenKt.mapScreenMainContent(this.map, this.mapView, this.zoomState, this.target, this.navState, this.routeState, this.route, this.context, this.callback, this.flag,
                this.highwayMode, this.showHighway, this.locationState, this.zoom, this.trackState, this.otherFlag, this.cameraAlert, this.maxSpeed, this.regionOrderState,
                this.suppressedCameras, this.hideOverlayAddress, this.speedLimit, this.showPermanentHomeEntry, this.manualFixState, layoutScope, composer, intValue);
    }
}
