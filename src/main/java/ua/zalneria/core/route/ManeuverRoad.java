package ua.zalneria.core.route;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** Road type for a maneuver. */
public enum ManeuverRoad {
    UNKNOWN, HIGHWAY, RURAL, URBAN;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
