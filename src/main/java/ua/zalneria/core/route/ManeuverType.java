package ua.zalneria.core.route;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** Maneuver type. */
public enum ManeuverType {
    DEPART, ARRIVE, STRAIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, LEFT, RIGHT,
    SHARP_LEFT, SHARP_RIGHT, UTURN, KEEP_LEFT, KEEP_RIGHT,
    EXIT_LEFT, EXIT_RIGHT, MERGE, ROUNDABOUT;

    /**
     * Built once from values(), so every getEntries() call returns this same object.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
