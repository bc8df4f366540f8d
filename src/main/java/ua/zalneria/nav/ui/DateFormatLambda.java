/*
 * Captures a SimpleDateFormat, an h1.w2_2 and a Context for the bridges screen. On invoke it
 * forwards them, with the h0.y_2 scope, h1.n_2 and the unboxed int, to bridgeStatusCell for kind 0
 * or bridgeStatusGroup for any other kind.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import java.text.SimpleDateFormat;

public final class DateFormatLambda
        implements e7.f_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    /**
     * SimpleDateFormat objects carry mutable formatting state, and this single instance is reused
     * by each invoke of this object in both branches.
     */
    public final SimpleDateFormat format;
    public final h1.w2_2 state;
    public final Context context;

    public DateFormatLambda(SimpleDateFormat format, h1.w2_2 state, Context context, int kind) {
        this.kind = kind;
        this.format = format;
        this.state = state;
        this.context = context;
    }

    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                // changedArg must be a non-null Integer; otherwise this unboxing throws
                // NullPointerException before the target is called.
                int changed = (Integer) changedArg;
                return BridgesScreenKt.bridgeStatusCell(this.format, this.state, this.context, boxScope, composer, changed);
            }
            default: {
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return BridgesScreenKt.bridgeStatusGroup(this.format, this.state, this.context, boxScope, composer, changed);
            }
        }
    }
}
