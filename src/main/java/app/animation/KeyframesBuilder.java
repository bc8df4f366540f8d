/*
 * Collects keyframes keyed by time in milliseconds, for an animation that lasts 300 ms unless
 * durationMillis is changed.
 */
package app.animation;

import collections.IntObjectMap;
import collections.IntObjectMaps;

public final class KeyframesBuilder {
    public final IntObjectMap keyframes;
    public int durationMillis;
    public KeyframesBuilder() {
        IntObjectMap empty = IntObjectMaps.EMPTY;
        this.keyframes = new IntObjectMap();
        this.durationMillis = 300;
    }

    public final Keyframe addKeyframe(Float t, int time) {
        // Every keyframe added here gets linear easing.
        Keyframe keyframeEntity = new Keyframe(t, Easings.linear);
        this.keyframes.put(time, keyframeEntity);
        return keyframeEntity;
    }
}
