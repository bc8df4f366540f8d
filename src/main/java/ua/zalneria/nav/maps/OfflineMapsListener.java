/*
 * Adapts a MapLibre listener interface so one of three OfflineMaps handlers runs when its method
 * is called. The handler gets the stored callback and the object passed in.
 */
package ua.zalneria.nav.maps;

import functions.InBuiltinCheck;

import org.maplibre.android.maps.k0_2;
import org.maplibre.android.maps.l0_2;

public final class OfflineMapsListener implements k0_2 {
    public final InBuiltinCheck callback;
    public final int kind;

    /**
     * The parameters arrive as (callback, kind), while the fields are declared in the opposite
     * order.
     */
    public OfflineMapsListener(InBuiltinCheck callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void a(l0_2 loaded) {
        int kind = this.kind;
        InBuiltinCheck callback = this.callback;
        // Kind 0 routes to fireLoadedOnline, kind 1 to fireLoadedMap, and every other value to
        // fireLoaded.
        switch (kind) {
            case 0:
                OfflineMaps.fireLoadedOnline(callback, loaded);
                break;
            case 1:
                OfflineMaps.fireLoadedMap(callback, loaded);
                break;
            default:
                OfflineMaps.fireLoaded(callback, loaded);
                break;
        }
    }
}
