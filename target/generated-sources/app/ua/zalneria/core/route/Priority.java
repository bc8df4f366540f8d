package ua.zalneria.core.route;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/** Right of way on a junction approach: who yields to whom. */
public enum Priority {
    MAIN, GIVE_WAY, STOP;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
