/*
 * Implements RegionPicker by forwarding to one of two static pickRegions functions with the same
 * signature. The kind tag set at construction chooses which one.
 */
package ua.zalneria.nav.engine;

import java.util.List;

public final class RegionPickerImpl implements RegionPicker {
    public final int kind;

    public RegionPickerImpl(int kind) {
        this.kind = kind;
    }

    @Override
    public final List pick(List regions, double lat, double lon, double distance) {
        // Kind 0 uses the RegionDataKt version, and any other kind uses RegionDownload's. Both get
        // the list, the two coordinates and the distance unchanged, and their list is returned as
        // is.
        switch (this.kind) {
            case 0:
                List entries = RegionDataKt.pickRegions(regions, lat, lon, distance);
                return entries;
            default:
                List oblasts = RegionDownload.pickRegions(regions, lat, lon, distance);
                return oblasts;
        }
    }
}
