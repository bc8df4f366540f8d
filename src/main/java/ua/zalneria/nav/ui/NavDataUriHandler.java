/*
 * A one-argument callback that receives a Uri and passes it, with the stored o7.u_2 source,
 * context and state, to NavDataSectionKt.onDataUriPicked for variant 0 or onTargetUriPicked
 * otherwise, returning that call's result.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.net.Uri;

public final class NavDataUriHandler implements e7.c_2 {
    public final int variant;
    public final o7.u_2 source;
    public final Context context;
    public final h1.e1_2 target;

    public NavDataUriHandler(o7.u_2 source, Context context, h1.e1_2 target, int variant) {
        this.variant = variant;
        this.source = source;
        this.context = context;
        this.target = target;
    }

    @Override // e7.c_2
    public final Object invoke(Object obj) {
        Object result;
        switch (this.variant) {
            case 0:
                // A non-Uri argument fails the cast with ClassCastException, while a null one
                // passes the cast and reaches the callee as null.
                result = NavDataSectionKt.onDataUriPicked(this.source, this.context, this.target, (Uri) obj);
                return result;
            default:
                result = NavDataSectionKt.onTargetUriPicked(this.source, this.context, this.target, (Uri) obj);
                return result;
        }
    }
}
