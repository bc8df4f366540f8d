/*
 * Abstract fixed-size float vector that animation code reads and writes one component at a time.
 */
package app.animation;

public abstract class AnimationVector {
    public abstract float getComponent(int index);

    public abstract int getSize();

    public abstract AnimationVector newZeroVector();

    public abstract void reset();

    public abstract void setComponent(int index, float value);
}
