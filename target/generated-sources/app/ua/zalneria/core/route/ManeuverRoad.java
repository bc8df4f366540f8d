package ua.zalneria.core.route;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/** Road type for a maneuver. */
public enum ManeuverRoad {
    UNKNOWN, HIGHWAY, RURAL, URBAN;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
