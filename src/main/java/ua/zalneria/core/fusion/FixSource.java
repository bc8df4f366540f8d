/*
 * Lists the fix sources and exposes them through an EnumEntries list built once from values().
 */
package ua.zalneria.core.fusion;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/** How the current position was obtained. */
public enum FixSource {
    GNSS, CELL, WIFI, BLE, MANUAL, ROAD, LANDMARK, CELL_RANGE, PEER, NETWORK;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
