/*
 * Three-component AnimationVector holding value1 to value3 for indexes 0 to 2. Other indexes read
 * as 0 and writes to them do nothing. Equality requires all three floats to match under ==.
 */
package app.animation;

import work.HashCombinerExt;

public final class Vector3D extends AnimationVector {
    public float value1;
    public float value2;
    public float value3;

    public Vector3D(float v1, float v2, float v3) {
        this.value1 = v1;
        this.value2 = v2;
        this.value3 = v3;
    }

    @Override
    public final float getComponent(int index) {
        if (index == 0) {
            return this.value1;
        }
        if (index == 1) {
            return this.value2;
        }
        // Index 2 is checked last; any larger or negative index yields 0.
        if (index != 2) {
            return 0.0f;
        }
        return this.value3;
    }

    @Override
    public final int getSize() {
        return 3;
    }

    @Override
    public final AnimationVector newZeroVector() {
        return new Vector3D(0.0f, 0.0f, 0.0f);
    }

    @Override
    public final void reset() {
        this.value1 = 0.0f;
        this.value2 = 0.0f;
        this.value3 = 0.0f;
    }

    @Override
    public final void setComponent(int index, float value) {
        if (index == 0) {
            this.value1 = value;
        } else if (index == 1) {
            this.value2 = value;
        } else {
            // Writes to any index other than 0, 1 or 2 are dropped without error.
            if (index != 2) {
                return;
            }
            this.value3 = value;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Vector3D) {
            Vector3D vector3D = (Vector3D) other;
            if (vector3D.value1 == this.value1 && vector3D.value2 == this.value2 && vector3D.value3 == this.value3) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // HashCombinerExt.combineHash folds value2 into 31 times hash(value1), with 31 as its
        // third argument, and hash(value3) is then added.
        return Float.hashCode(this.value3) + HashCombinerExt.combineHash(this.value2, Float.hashCode(this.value1) * 31, 31);
    }

    @Override
    public final String toString() {
        return "AnimationVector3D: v1 = " + this.value1 + ", v2 = " + this.value2 + ", v3 = " + this.value3;
    }
}
