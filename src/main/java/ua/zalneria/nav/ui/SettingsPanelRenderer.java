/*
 * A three-argument invoke that passes a stored state and context to
 * SettingsScreenKt.primaryPanelContent when variant is 0, and to secondaryPanelContent otherwise.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class SettingsPanelRenderer implements e7.f_2 {
    public final int variant;
    public final Context context;
    public final h1.w2_2 target;

    /**
     * The state arrives as h1.e1_2 but is held as h1.w2_2. Both callees take it before the
     * context, the reverse of this constructor's order.
     */
    public SettingsPanelRenderer(int variant, Context context, h1.e1_2 state) {
        this.variant = variant;
        this.context = context;
        this.target = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        if (this.variant != 0) {
            return SettingsScreenKt.secondaryPanelContent(this.target, this.context, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
        }
        return SettingsScreenKt.primaryPanelContent(this.target, this.context, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
    }
}
