package ua.zalneria.core.integrity;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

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
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
