/*
 * Two-component AnimationVector mapping index 0 to value1 and index 1 to value2. Any other index
 * reads as 0 and is ignored on write.
 */
package app.animation;

public final class Vector2D extends AnimationVector {
    public float value1;
    public float value2;
    public Vector2D(float v1, float v2) {
        this.value1 = v1;
        this.value2 = v2;
    }

    @Override
    public final float getComponent(int index) {
        if (index == 0) {
            return this.value1;
        }
        if (index == 1) {
            return this.value2;
        }
        return 0.0f;
    }

    @Override
    public final int getSize() {
        return 2;
    }

    @Override
    public final AnimationVector newZeroVector() {
        return new Vector2D(0.0f, 0.0f);
    }

    @Override
    public final void reset() {
        this.value1 = 0.0f;
        this.value2 = 0.0f;
    }

    @Override
    public final void setComponent(int index, float value) {
        if (index == 0) {
            this.value1 = value;
        } else if (index != 1) {
            return;
        } else {
            this.value2 = value;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Vector2D) {
            Vector2D vector2D = (Vector2D) other;
            // Both components must match under ==. The class check rejects vectors of other sizes
            // even when their first components agree.
            if (vector2D.value1 == this.value1 && vector2D.value2 == this.value2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes 31 times hash(value1) plus hash(value2), so swapping the two components usually
        // changes the hash.
        return Float.hashCode(this.value2) + (Float.hashCode(this.value1) * 31);
    }

    @Override
    public final String toString() {
        return "AnimationVector2D: v1 = " + this.value1 + ", v2 = " + this.value2;
    }

}
