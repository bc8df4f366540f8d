/*
 * A three-argument invoke that passes two stored states, then the call's h0.y_2, h1.n_2 and int
 * arguments, to SettingsScreenKt.stateSectionContent for variant 0 or stateSectionOptions for any
 * other variant.
 */
package ua.zalneria.nav.ui;

public final class SettingsSectionRenderer implements e7.f_2 {
    public final int variant;
    public final h1.w2_2 first;
    public final h1.w2_2 second;

    public SettingsSectionRenderer(h1.e1_2 firstState, h1.e1_2 secondState, int variant) {
        this.variant = variant;
        this.first = firstState;
        this.second = secondState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Both branches assign result and break, so the single return after the switch covers each
        // of them.
        Object result;
        switch (this.variant) {
            case 0:
                result = SettingsScreenKt.stateSectionContent(this.first, this.second, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                break;
            default:
                result = SettingsScreenKt.stateSectionOptions(this.first, this.second, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                break;
        }
        return result;
    }
}
