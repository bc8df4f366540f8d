package ua.zalneria.core.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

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
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
