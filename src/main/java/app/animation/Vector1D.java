/*
 * One-component AnimationVector whose only valid index is 0. Reads of other indexes return 0 and
 * writes to them are ignored. Equality and hashing follow the single float.
 */
package app.animation;

public final class Vector1D extends AnimationVector {
    public float value;
    public Vector1D(float v1) {
        this.value = v1;
    }

    @Override
    public final float getComponent(int index) {
        return index == 0 ? this.value : 0.0f;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public final AnimationVector newZeroVector() {
        return new Vector1D(0.0f);
    }

    @Override
    public final void reset() {
        this.value = 0.0f;
    }

    @Override
    public final void setComponent(int index, float value) {
        if (index == 0) {
            this.value = value;
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Compares with ==, so two vectors are equal only when both are Vector1D with identical
        // float values.
        return other instanceof Vector1D && ((Vector1D) other).value == this.value;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "AnimationVector1D: value = " + this.value;
    }

}
