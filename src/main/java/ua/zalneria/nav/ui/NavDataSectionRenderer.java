/*
 * Three-argument function that forwards its fixed code, enabled flag and label, together with the
 * cast scope, composer and Integer from its caller, to NavDataSectionKt.statusRow.
 */
package ua.zalneria.nav.ui;

public final class NavDataSectionRenderer implements e7.f_2 {
    public final int code;
    public final boolean enabled;
    public final String label;

    public NavDataSectionRenderer(String label, int ordinal, boolean enabled) {
        this.code = ordinal;
        this.enabled = enabled;
        this.label = label;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        h0.l1_2 scope = (h0.l1_2)p1;
        h1.n_2 composer = (h1.n_2)p2;
        // Throws NullPointerException if p3 is null.
        int version = (Integer)p3;
        return NavDataSectionKt.statusRow(this.code, this.enabled, this.label, scope, composer, version);
    }
}
