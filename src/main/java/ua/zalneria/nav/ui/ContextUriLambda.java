/*
 * A one-argument function object bound to a Context. Modes 0 and 1 treat the argument as a Msg and
 * turn it into text through two LabelsKt functions. Mode 2 exports closures to the given Uri, and
 * every other mode imports closures from it.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.net.Uri;

import ua.zalneria.core.Msg;

public final class ContextUriLambda implements e7.c_2 {

    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public final Context context;

    public ContextUriLambda(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                Msg it = (Msg) obj;
                return LabelsKt.textCharSequenceAlt(this.context, it);
            case 1:
                Msg it2 = (Msg) obj;
                return LabelsKt.textCharSequence(this.context, it2);
            case 2:
                Uri target2 = (Uri) obj;
                return NavDataSectionKt.exportClosuresToUri(this.context, target2);
            // This branch covers mode 3 and every out-of-range value, so a wrong mode number runs
            // the import rather than the export.
            default:
                Uri target = (Uri) obj;
                return NavDataSectionKt.importClosuresFromUri(this.context, target);
        }
    }
}
