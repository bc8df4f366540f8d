/*
 * Wraps a one-argument callback whose behaviour depends on kind. Kind 0 feeds an Integer progress
 * value, with captured Resources and an h1.e1_2, into the navigation data import's copyProgress.
 * Any other kind hands a SearchHit, with a captured Context and callback, to the map search
 * overlay action.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.content.res.Resources;

import ua.zalneria.core.search.SearchHit;

public final class ContextSearchLambda
        implements e7.c_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    /**
     * Typed Object because it holds Resources for kind 0 but a Context otherwise. Likewise, state
     * holds an h1.e1_2 for kind 0 and an e7.a_2 otherwise.
     */
    public final Object target;
    public final Object state;

    public ContextSearchLambda(int kind, Object target, Object state) {
        this.kind = kind;
        this.target = target;
        this.state = state;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                Resources resources = (Resources) this.target;
                h1.e1_2 progressState = (h1.e1_2) this.state;
                // The incoming value's type also depends on kind: an Integer here and a SearchHit
                // in the default branch. A null value makes this unboxing throw.
                int progress = (Integer) value;
                return NavDataSectionKt$NavDataSection$importNav$1$1$1$1.copyProgress(resources, progressState, progress);
            }
            default: {
                Context context = (Context) this.target;
                e7.a_2 callback = (e7.a_2) this.state;
                SearchHit hit = (SearchHit) value;
                return MapScreenKt.searchOverlayHitAction(context, callback, hit);
            }
        }
    }
}
