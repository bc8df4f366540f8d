package ua.zalneria.core.motion;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** Mode setting: automatic determination or an explicit choice. */
public enum MotionPreference {
    AUTO, WALK, VEHICLE;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
