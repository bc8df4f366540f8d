/*
 * Returns true only when both radii are finite and above zero; infinities fail the first checks
 * and NaN fails the final comparison.
 */
package ua.zalneria.nav.ui;

public final class EllipseKt {
    public static final boolean ellipseDrawable(double rx, double ry) {
        if (Math.abs(rx) > Double.MAX_VALUE) {
            return false;
        } else if (Math.abs(ry) > Double.MAX_VALUE) {
            return false;
        } else {
            if (rx > 0.0 && ry > 0.0) {
                return true;
            }
            return false;
        }
    }
}
