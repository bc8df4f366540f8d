package ua.zalneria.core.fusion;

/**
 * Constants used by the fusion engine.
 */
public final class FusionEngineKt {
    /**
     * All but WAKE_SLACK_M are private, so they can be retuned here without affecting code outside
     * this class.
     */
    private static final double ALONG_FLOOR_REL = 0.03;
    private static final double ALONG_TRACK_MAX_RADIUS_M = 200.0;
    private static final double ASSUMED_SPEED_REL = 1.0;
    private static final long CAR_LINK_MS = 15000L;
    private static final double CAR_ODO_REL = 0.01;
    private static final long CAR_SPEED_FRESH_MS = 3000L;
    private static final double CAR_SPEED_SIGMA_MIN = 0.3;
    private static final double CAR_SPEED_SIGMA_REL = 0.03;
    private static final double COARSE_RADIO_MOVING_SIGMA_M = 1500.0;
    private static final double DEFAULT_CRUISE_MPS = 10.0;
    private static final long DOPPLER_CHECK_MAX_AGE_MS = 5000L;
    private static final double FRESH_MAX_ACCEL_MPS2 = 4.0;
    private static final double FRESH_MAX_BRAKE_MPS2 = 9.0;
    private static final long HANDLING_QUIET_MS = 5000L;
    private static final long LATE_TOLERANCE_MS = 100L;
    private static final long RADIO_JUMP_CONFIRM_MS = 90000L;
    private static final double RADIO_JUMP_MIN_M = 400.0;
    private static final long RADIO_JUMP_SAME_MS = 20000L;
    private static final double RESUME_SPEED_FRACTION = 0.8;
    private static final long ROAD_HOLD_MS = 5000L;
    private static final double STILL_DETECT_LAG_S = 2.5;
    private static final long TRUSTED_SPEED_MAX_AGE_MS = 2200L;
    private static final double TYPICAL_DECEL = 2.5;
    private static final int VIB_LEARN_MIN = 200;
    private static final int VIB_LEARN_WINDOW = 900;
    private static final double VIB_MOVING_RMS = 0.5;
    private static final int VIB_MOVING_RUN = 3;
    private static final int VIB_STILL_MEDIAN_N = 4;
    private static final double VIB_STILL_RMS = 0.2;

    /**
     * A compile-time constant: classes reading it may have 50.0 inlined, so after a change they
     * need recompiling too.
     */
    public static final double WAKE_SLACK_M = 50.0;
}
