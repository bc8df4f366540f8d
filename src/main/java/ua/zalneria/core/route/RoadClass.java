/*
 * Each road class fixes an OSM highway tag, a default speed and a rank per constant, while isLink
 * and isHighway derive their answers from the constant itself rather than from those fields.
 */
package ua.zalneria.core.route;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;


/** Discrete road typology with the matching OSM highway value. */
public enum RoadClass {
    /**
     * Each _LINK class ranks one below its parent and is slower, e.g. MOTORWAY 10 at 110 km/h
     * against MOTORWAY_LINK 9 at 60; ranks repeat across classes.
     */
    MOTORWAY("motorway", 110, 10),
    MOTORWAY_LINK("motorway_link", 60, 9),
    TRUNK("trunk", 90, 9),
    TRUNK_LINK("trunk_link", 50, 8),
    PRIMARY("primary", 70, 8),
    PRIMARY_LINK("primary_link", 45, 7),
    SECONDARY("secondary", 60, 7),
    SECONDARY_LINK("secondary_link", 40, 6),
    TERTIARY("tertiary", 50, 6),
    TERTIARY_LINK("tertiary_link", 35, 5),
    UNCLASSIFIED("unclassified", 40, 4),
    RESIDENTIAL("residential", 30, 3),
    LIVING_STREET("living_street", 10, 2),
    SERVICE("service", 15, 1),
    ROAD("road", 30, 2),
    PEDESTRIAN("pedestrian", 0, 1),
    FOOTWAY("footway", 0, 1),
    PATH("path", 0, 1),
    STEPS("steps", 0, 0),
    TRACK("track", 20, 1),
    CYCLEWAY("cycleway", 0, 1),
    BRIDLEWAY("bridleway", 0, 0);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** OSM highway value. */
    private final String osm;
    /** Default speed in the class (km/h). */
    private final int defaultKmh;
    /** Importance rank of the class. */
    private final int rank;

    RoadClass(String osm, int defaultKmh, int rank) {
        this.osm = osm;
        this.defaultKmh = defaultKmh;
        this.rank = rank;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getDefaultKmh() {
        return defaultKmh;
    }

    public final String getOsm() {
        return osm;
    }

    public final int getRank() {
        return rank;
    }

    /**
     * Tests the constant's name, not its OSM tag, so it is true for the five _LINK classes and
     * renaming a constant changes the result.
     */
    public final boolean isLink() {
        return name().endsWith("_LINK");
    }

    /**
     * True only for MOTORWAY and TRUNK; their link classes return false.
     */
    public final boolean isHighway() {
        return this == MOTORWAY || this == TRUNK;
    }
}
