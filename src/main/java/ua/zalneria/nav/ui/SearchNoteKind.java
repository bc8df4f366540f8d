/*
 * Five kinds of search note, from DID_YOU_MEAN to CUT, with their entries list created once at
 * class load.
 */
package ua.zalneria.nav.ui;

public enum SearchNoteKind {
    DID_YOU_MEAN,
    WORDS_IGNORED,
    ELSEWHERE,
    PLACE_ONLY,
    CUT;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}
