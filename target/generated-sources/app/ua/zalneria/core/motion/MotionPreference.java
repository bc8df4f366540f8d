package ua.zalneria.core.motion;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/** Mode setting: automatic determination or an explicit choice. */
public enum MotionPreference {
    AUTO, WALK, VEHICLE;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
