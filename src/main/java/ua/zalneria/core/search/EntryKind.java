package ua.zalneria.core.search;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** What kind of row the search returned. */
public enum EntryKind {
    /** A named place. */
    PLACE,
    /** A street. */
    STREET,
    /** POI/business. */
    POI,
    /** House address. */
    ADDRESS,
    /** Coordinate. */
    POINT;

    /**
     * Built once when the class loads, so getEntries() returns the same object on every call.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
