/*
 * Location listener that passes each update on to a source chosen when it is built: kind 0 hands
 * it to GnssSource.deliverLocation, any other kind to NetworkSource.deliverLocation.
 */
package ua.zalneria.nav.sensing;

import android.location.Location;
import android.location.LocationListener;

public final class LocationForwarder implements LocationListener {
    public final int kind;
    public final Object target;

    public LocationForwarder(int kind, Object object) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final void onLocationChanged(Location location) {
        int kind = this.kind;
        Object object = this.target;
        // target is cast to the source type of the chosen branch, so a kind that does not match
        // the stored target throws ClassCastException on the first update.
        switch (kind) {
            case 0: {
                GnssSource.deliverLocation((GnssSource)object, location);
                return;
            }
            default: {
                NetworkSource.deliverLocation((NetworkSource)object, location);
                return;
            }
        }
    }
}
