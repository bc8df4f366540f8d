/*
 * A three-argument invoke that passes a stored label, with the call's arguments, to
 * SettingsScreenKt.labelRowContent for variant 0 or labelContent for any other variant.
 */
package ua.zalneria.nav.ui;

public final class SettingsLabelContent implements e7.f_2 {
    public final int variant;
    public final String label;

    public SettingsLabelContent(String str, int variant) {
        this.variant = variant;
        this.label = str;
    }

    @Override // e7.f_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int intValue;
        if (this.variant == 0) {
            intValue = ((Integer) obj3).intValue();
            return SettingsScreenKt.labelRowContent(this.label, (h0.l1_2) obj, (h1.n_2) obj2, intValue);
        }
        intValue = ((Integer) obj3).intValue();
        // Unlike the variant 0 branch, obj must be an h0.y_2 here rather than an h0.l1_2.
        return SettingsScreenKt.labelContent(this.label, (h0.y_2) obj, (h1.n_2) obj2, intValue);
    }
}
