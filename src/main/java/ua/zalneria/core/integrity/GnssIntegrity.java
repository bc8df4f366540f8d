package ua.zalneria.core.integrity;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** Integrity verdict for GNSS fixes. */
public enum GnssIntegrity {
    TRUSTED,
    DEGRADED,
    /** No data. */
    UNAVAILABLE,
    SUSPICIOUS;

    /**
     * Built once when the class loads, so getEntries() returns the same object on every call.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
