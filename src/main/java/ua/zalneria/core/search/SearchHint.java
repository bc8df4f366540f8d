package ua.zalneria.core.search;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Hint on how the search result relates to what was asked.
 */
public enum SearchHint {
    /** Found what was asked. */
    NONE,
    /** A close match was found instead. */
    DID_YOU_MEAN,
    /** Some query words were ignored. */
    WORDS_IGNORED,
    /** Found somewhere else. */
    ELSEWHERE,
    /** Only the place was found, not the object. */
    PLACE_ONLY;

    /**
     * Created a single time when the class loads, and every getEntries() call returns that same
     * object.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
