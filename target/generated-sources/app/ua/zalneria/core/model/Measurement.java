package ua.zalneria.core.model;

/**
 * One measurement that can be put on the timeline: anything that has a timestamp.
 */
public interface Measurement {
    /** Timestamp of taking the measurement. */
    long getT();
}
