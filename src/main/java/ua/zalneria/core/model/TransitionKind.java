package ua.zalneria.core.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/** The kind of a transition. */
public enum TransitionKind {
    /** Entered a tunnel. */
    TUNNEL_ENTER,
    /** Left the tunnel. */
    TUNNEL_EXIT,
    /** Start of a stretch of rough road. */
    ROUGH_START,
    /** End of the rough-road stretch. */
    ROUGH_END;

    /**
     * Built once from values() when the class loads, and getEntries() returns that same object
     * each time.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
