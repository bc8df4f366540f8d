package ua.zalneria.core.model;

import androidx.room.r0_2;

import enums.EnumEntryList;

/**
 * Radio group to which a measurement belongs.
 */
public enum RadioKind {
    /** Cellular. */
    CELL,
    /** Wi-Fi. */
    WIFI,
    /** BLE. */
    BLE,
    /** Network. */
    NETWORK;

    /**
     * Held in a static field; every getEntries() call returns this one object.
     */
    private static final EnumEntryList $ENTRIES = r0_2.o(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
