/*
 * Keeps an animation's current value in observable mutable state and exposes it through ReadState,
 * alongside plain fields for velocity, frame timestamps and a running flag. A converter turns
 * values into AnimationVector form and back.
 */
package app.animation;

import runtime.ComposeRuntime;
import runtime.MutableValue;
import runtime.ReadState;

public final class AnimationState implements ReadState {
    public final TwoWayConverter converter;
    public final MutableValue valueState;
    public AnimationVector velocity;
    public long lastFrameTimeNanos;
    public long finishedTimeNanos;
    public boolean isRunning;

    public AnimationState(TwoWayConverter converter, Object initialValue, AnimationVector initialVelocity, int defaultFlags) {
        // Bit 4 of defaultFlags drops the given velocity: defaultFlags 4 yields a zeroed velocity,
        // while 0 keeps initialVelocity. Both timestamps start at Long.MIN_VALUE and isRunning
        // starts false.
        this(converter, initialValue, (defaultFlags & 4) != 0 ? null : initialVelocity, Long.MIN_VALUE, Long.MIN_VALUE, false);
    }

    @Override
    public final Object getValue() {
        return this.valueState.getValue();
    }

    @Override
    public final String toString() {
        // Velocity is shown in value form by passing it back through converter.fromVector.
        return "AnimationState(value=" + this.valueState.getValue() + ", velocity=" + this.converter.fromVector.invoke(this.velocity)
                + ", isRunning=" + this.isRunning + ", lastFrameTimeNanos=" + this.lastFrameTimeNanos
                + ", finishedTimeNanos=" + this.finishedTimeNanos + ")";
    }

    public AnimationState(TwoWayConverter converter, Object initialValue, AnimationVector initialVelocity, long lastFrameTimeNanos, long finishedTimeNanos, boolean isRunning) {
        this.converter = converter;
        this.valueState = ComposeRuntime.mutableStateOf(initialValue);
        AnimationVector vector;
        if (initialVelocity != null) {
            vector = AnimationVectors.copyVector(initialVelocity);
        } else {
            // Without an initial velocity, start from a zeroed vector of the value's shape.
            vector = (AnimationVector) converter.toVector.invoke(initialValue);
            vector.reset();
        }
        this.velocity = vector;
        this.lastFrameTimeNanos = lastFrameTimeNanos;
        this.finishedTimeNanos = finishedTimeNanos;
        this.isRunning = isRunning;
    }

}
