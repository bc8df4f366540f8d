/*
 * Three network kinds, NONE, UNMETERED and MOBILE, with an entries list built once.
 */
package ua.zalneria.nav.ui;

public enum NetKind {
    NONE,
    UNMETERED,
    MOBILE;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}
