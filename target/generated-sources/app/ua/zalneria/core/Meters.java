package ua.zalneria.core;

/**
 * Distance in metres, stored as a raw double.
 */
public final class Meters {
    private final double m;

    public Meters(double m) {
        this.m = m;
    }

    public static final Meters box_impl(double d) {
        return new Meters(d);
    }

    /**
     * No check here: negative, infinite and NaN distances pass through unchanged.
     */
    public static double constructor_impl(double d) {
        return d;
    }

    /**
     * Double.compare makes NaN equal NaN and 0.0 unequal to -0.0, unlike ==; hashCode_impl agrees
     * with this.
     */
    public static boolean equals_impl(double d, Object o) {
        if (!(o instanceof Meters)) {
            return false;
        }
        return Double.compare(d, ((Meters) o).unbox_impl()) == 0;
    }

    public static final boolean equals_impl0(double d, double d1) {
        return Double.compare(d, d1) == 0;
    }

    public static int hashCode_impl(double d) {
        return Double.hashCode(d);
    }

    public static String toString_impl(double d) {
        return "Meters(m=" + d + ")";
    }

    @Override
    public boolean equals(Object o) {
        return equals_impl(m, o);
    }

    public final double getValue() {
        return m;
    }

    @Override
    public int hashCode() {
        return hashCode_impl(m);
    }

    @Override
    public String toString() {
        return toString_impl(m);
    }

    public final double unbox_impl() {
        return m;
    }
}
