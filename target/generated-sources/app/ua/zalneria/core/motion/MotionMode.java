package ua.zalneria.core.motion;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Motion mode, each with the highest speed considered physically plausible for it.
 */
public enum MotionMode {
    /**
     * The speeds are in m/s. 15 m/s is 54 km/h, 70 m/s is 252 km/h, and UNKNOWN gets the loosest
     * bound, 90 m/s, which is 324 km/h.
     */
    WALK(15.0),
    VEHICLE(70.0),
    /** Not determined. */
    UNKNOWN(90.0);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** The maximum speed (m/s) considered physically plausible for this mode. */
    private final double maxPlausibleSpeedMps;

    MotionMode(double maxPlausibleSpeedMps) {
        this.maxPlausibleSpeedMps = maxPlausibleSpeedMps;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final double getMaxPlausibleSpeedMps() {
        return maxPlausibleSpeedMps;
    }
}
