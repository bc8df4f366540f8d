package ua.zalneria.core.search;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * How well the query's house number matched the found address.
 */
public enum HouseMatch {
    NONE, EXACT, SAME_NUMBER, INTERPOLATED, BETWEEN, NEAREST, STREET_ONLY;

    /**
     * Static field, so getEntries() returns one shared object each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
