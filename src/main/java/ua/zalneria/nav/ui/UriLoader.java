/*
 * A one-argument callback that passes a received Uri, with a stored source, context, resources and
 * state, to a loader chosen by variant. The constructor's parameter order sets that variant.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

public final class UriLoader implements e7.c_2 {
    public final int variant;
    public final o7.u_2 source;
    public final Context context;
    public final Resources resources;
    public final h1.e1_2 target;

    /**
     * Context before Resources selects variant 0, which routes to
     * NavDataSectionKt.onResourceUriPicked.
     */
    public UriLoader(o7.u_2 source, Context context, Resources resources, h1.e1_2 target) {
        this.variant = 0;
        this.source = source;
        this.context = context;
        this.resources = resources;
        this.target = target;
    }

    @Override // e7.c_2
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Both callees take the same five arguments in the same order, whichever
                // constructor built the instance.
                return NavDataSectionKt.onResourceUriPicked(this.source, this.context, this.resources, this.target, (Uri) obj);
            default:
                return SettingsScreenKt.onImportUriPicked(this.source, this.context, this.resources, this.target, (Uri) obj);
        }
    }

    /**
     * Resources second and Context last selects variant 1, which routes to
     * SettingsScreenKt.onImportUriPicked.
     */
    public UriLoader(o7.u_2 source, Resources resources, h1.e1_2 target, Context context) {
        this.variant = 1;
        this.source = source;
        this.resources = resources;
        this.target = target;
        this.context = context;
    }
}
