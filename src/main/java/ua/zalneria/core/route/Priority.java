package ua.zalneria.core.route;

import androidx.room.r0_2;

import enums.EnumEntryList;

/** Right of way on a junction approach: who yields to whom. */
public enum Priority {
    MAIN, GIVE_WAY, STOP;

    /**
     * Created once at class load; getEntries() always returns this same object.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
