/*
 * Holds one running animation from an initial value toward a fixed target. The current value and
 * the running flag live in observable mutable state, while velocity and the start and finish times
 * are plain fields that the caller updates.
 */
package app.animation;

import functions.Function0;

import runtime.ComposeRuntime;
import runtime.MutableValue;

public final class AnimationData {
    public final TwoWayConverter converter;
    public final Function0 onEnd;
    public final Object targetValue;
    public final MutableValue value;
    public final long lookaheadTime;
    public AnimationVector velocity;
    public long startTimeNanos;
    public final MutableValue isRunning;
    public long finishedTimeNanos;

    public AnimationData(Object initialValue, TwoWayConverter converter, AnimationVector initialVelocity, long startTimeNanos, Object targetValue, long lookaheadTime, Function0 onEnd) {
        this.converter = converter;
        this.targetValue = targetValue;
        this.lookaheadTime = lookaheadTime;
        this.onEnd = onEnd;
        this.value = ComposeRuntime.mutableStateOf(initialValue);
        this.velocity = AnimationVectors.copyVector(initialVelocity);
        this.startTimeNanos = startTimeNanos;
        // Starts at Long.MIN_VALUE until a finish time is written; isRunning starts true.
        this.finishedTimeNanos = Long.MIN_VALUE;
        this.isRunning = ComposeRuntime.mutableStateOf(Boolean.TRUE);
    }

}
