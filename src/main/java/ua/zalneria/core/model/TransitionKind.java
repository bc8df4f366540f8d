package ua.zalneria.core.model;

import androidx.room.r0_2;

import enums.EnumEntryList;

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
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
