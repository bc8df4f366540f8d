/*
 * Bundles three one-argument actions, chosen by index, around a stored float and an object slot.
 * Index 0 is a frame callback that advances a Transition's play time. Index 1 publishes range info
 * to semantics. Any other index forwards a settings range change.
 */
package app.animation;

import bounds.Bounds;

import functions.Function2;
import functions.InBuiltinCheck;

import lang.VoidResult;

import math.MathUtils;

import ranges.FloatRange;

import runtime.LongRecord;
import runtime.MutableLongValue;
import runtime.MutableValue;

import semantics.RangeInfo;
import semantics.SemanticsProperties;
import semantics.SemanticsReceiver;

import snapshot.Snapshots;

import ua.zalneria.nav.ui.SettingsScreenKt;

public final class DelegateFunction1 implements InBuiltinCheck {
    // Selects which action invoke() runs.
    public final int index;
    public final float scaleToUnitDuration;
    public final Object valuesHolder;

    public DelegateFunction1(float f, FloatRange range) {
        this.index = 1;
        this.scaleToUnitDuration = f;
        this.valuesHolder = range;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                Transition transition = (Transition) this.valuesHolder;
                long timeNanos = ((Long) obj).longValue();
                boolean seeking = transition.isSeeking();
                MutableLongValue converter = transition.startTimeNanos;
                // While seeking, the frame time is ignored entirely.
                if (!seeking) {
                    LongRecord animation = (LongRecord) Snapshots.readable(converter.firstRecord, converter);
                    // Long.MIN_VALUE marks a start time not yet set, so the first frame becomes
                    // time zero and sets the running flag.
                    if (animation.value == Long.MIN_VALUE) {
                        converter.setLongValue(timeNanos);
                        ((MutableValue) transition.state.running).setValue(Boolean.TRUE);
                    }
                    long j = timeNanos - ((LongRecord) Snapshots.readable(converter.firstRecord, converter)).value;
                    float f = this.scaleToUnitDuration;
                    // The stored float scales elapsed time: start 1,000,000 ns, frame 3,000,000 ns
                    // and scale 2 give j = 1,000,000. A scale of 0 leaves j as raw elapsed nanos
                    // and passes true as onFrame's second argument.
                    if (f != 0.0f) {
                        j = MathUtils.roundToLong((double) j / f);
                    }
                    // A pending seek leaves playTimeNanos unchanged, but onFrame still runs.
                    if (transition.pendingSeek == null) {
                        transition.playTimeNanos.setLongValue(j);
                    }
                    transition.onFrame(j, f == 0.0f);
                }
                return VoidResult.INSTANCE;
            case 1:
                FloatRange range = (FloatRange) this.valuesHolder;
                SemanticsReceiver receiver = (SemanticsReceiver) obj;
                // The value is clamped into the range before publishing, e.g. 1.5 with range 0 to
                // 1 reports 1.0.
                SemanticsProperties.setRangeInfo(receiver, new RangeInfo(((Number) Bounds.coerceIn(this.scaleToUnitDuration, range)).floatValue(), range));
                return VoidResult.INSTANCE;
            default:
                float it = ((Float) obj).floatValue();
                // The stored float goes in as the first value and the incoming float as the
                // second.
                return SettingsScreenKt.onRangeChanged((Function2) this.valuesHolder, this.scaleToUnitDuration, it);
        }
    }

    public DelegateFunction1(Object obj, float f, int i) {
        this.index = i;
        this.valuesHolder = obj;
        this.scaleToUnitDuration = f;
    }
}
