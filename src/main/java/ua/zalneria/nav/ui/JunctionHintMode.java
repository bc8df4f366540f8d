/*
 * Keeps an on/off junction-hint flag whose switch-on threshold sits above its switch-off
 * threshold, so each call's result depends on the last one.
 */
package ua.zalneria.nav.ui;

public final class JunctionHintMode {

    public final static int $stable = 8;

    private boolean on;

    public JunctionHintMode() {
    }

    public final boolean update(double speedKmh, double bearingAgreement) {
        // NaN or infinite speed leaves value at Double.MAX_VALUE, which passes any finite
        // threshold. Example: off, speed 20, agreement 50 gives 49 > 40, so on; then speed 12
        // gives 29.4 < 30, so off.
        double value = Double.MAX_VALUE;
        if (Math.abs(speedKmh) <= Double.MAX_VALUE) {
            value = 2.45 * speedKmh;
        }
        boolean on = this.on;
        boolean next = false;
        if (!on) {
            double threshold = Math.max(40.0, bearingAgreement * 0.4);
            if (value > threshold) {
                next = true;
            }
        } else {
            // Lower threshold to switch off, so the hint does not flicker
            double threshold = Math.max(30.0, bearingAgreement * 0.25);
            if (!(value < threshold)) {
                next = true;
            }
        }
        this.on = next;
        return next;
    }
}
