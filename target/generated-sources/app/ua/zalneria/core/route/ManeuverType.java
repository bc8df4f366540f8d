package ua.zalneria.core.route;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/** Maneuver type. */
public enum ManeuverType {
    DEPART, ARRIVE, STRAIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, LEFT, RIGHT,
    SHARP_LEFT, SHARP_RIGHT, UTURN, KEEP_LEFT, KEEP_RIGHT,
    EXIT_LEFT, EXIT_RIGHT, MERGE, ROUNDABOUT;

    /**
     * Built once from values(), so every getEntries() call returns this same object.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
