package ua.zalneria.nav.ui;

public enum NetKind {
    NONE,
    UNMETERED,
    MOBILE;

    /**
     * Built once from values() when the class loads. getEntries returns this same object every
     * time.
     */
    private static final x6.a_2 $ENTRIES = androidx.room.r0_2.o(values());

    public static x6.a_2 getEntries() {
        return $ENTRIES;
    }
}
