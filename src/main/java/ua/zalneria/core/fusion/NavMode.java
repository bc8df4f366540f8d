/*
 * Enumerates four navigation modes, with an EnumEntries list built once from values().
 */
package ua.zalneria.core.fusion;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum NavMode {
    NORMAL,
    HYBRID,
    GPS_FREE,
    UNCERTAIN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
