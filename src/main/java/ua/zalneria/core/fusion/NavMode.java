package ua.zalneria.core.fusion;

import androidx.room.RoomErrors;
import enums.EnumEntries;

public enum NavMode {
    /**
     * Declaration order sets the ordinals; add new modes at the end to keep existing ordinals.
     */
    NORMAL,
    HYBRID,
    GPS_FREE,
    UNCERTAIN;

    private static final EnumEntries $ENTRIES = RoomErrors.entriesOf(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
