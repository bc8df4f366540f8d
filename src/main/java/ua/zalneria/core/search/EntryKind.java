package ua.zalneria.core.search;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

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
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
