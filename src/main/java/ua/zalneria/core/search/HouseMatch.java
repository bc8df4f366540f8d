package ua.zalneria.core.search;

import androidx.room.r0_2;

import enums.EnumEntryList;

/**
 * How well the query's house number matched the found address.
 */
public enum HouseMatch {
    NONE, EXACT, SAME_NUMBER, INTERPOLATED, BETWEEN, NEAREST, STREET_ONLY;

    /**
     * Static field, so getEntries() returns one shared object each call.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
