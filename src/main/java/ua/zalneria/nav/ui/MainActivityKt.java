/*
 * Builds the permission screen from a title, explanatory text, an extra notice shown only when
 * denied is true, and a button that receives onRequest. PermissionScreen makes its composer calls
 * in a fixed order with matching start and end calls, and on the way out it leaves a MainRenderer
 * holding the same arguments on the update scope.
 */
package ua.zalneria.nav.ui;

import d1.y3_2;

import ua.zalneria.nav.R;

public final class MainActivityKt {
    static final void PermissionScreen(boolean denied, e7.a_2 onRequest, h1.n_2 composer, int changed) {
        h1.j0_2 composerImpl = (h1.j0_2) composer;
        composerImpl.c0(-1581797942);
        int dirty = changed;
        // When changed has neither bit of mask 6 set, dirty gets 4 if composerImpl.i(denied)
        // returns true and 2 otherwise; onRequest follows the same pattern with mask 48 and the
        // values 32 or 16.
        if ((changed & 6) == 0) {
            dirty |= composerImpl.i(denied) ? 4 : 2;
        }
        if ((changed & 48) == 0) {
            dirty |= composerImpl.j(onRequest) ? 32 : 16;
        }
        // The body runs only if T returns true. Example: changed 0 with i and j both false gives
        // dirty 2 | 16 = 18, so dirty & 19 equals 18 and the second argument is false; otherwise W
        // runs instead.
        if (composerImpl.T(dirty & 1, (dirty & 19) != 18)) {
            x1.o_2 modifier = h0.c_2.s(h0.c_2.x(h0.o1_2.c), getDp(24));
            h0.x_2 measurePolicy = h0.v_2.a(h0.i_2.c, x1.b_2.p, composerImpl, 0);
            int compositeKeyHash = Long.hashCode(composerImpl.T);
            h1.r1_2 localMap = composerImpl.m();
            x1.o_2 materialized = x1.a_2.c(composerImpl, modifier);
            w2.f_2 factory = w2.g_2.b;
            composerImpl.e0();
            // S decides whether l(factory) or o0 is called; either way the five h1.t calls that
            // follow run.
            if (composerImpl.S) {
                composerImpl.l(factory);
            } else {
                composerImpl.o0();
            }
            h1.t.D(w2.g_2.f, composerImpl, measurePolicy);
            h1.t.D(w2.g_2.e, composerImpl, localMap);
            h1.t.D(w2.g_2.g, composerImpl, Integer.valueOf(compositeKeyHash));
            h1.t.z(composerImpl, w2.g_2.h);
            h1.t.D(w2.g_2.d, composerImpl, materialized);
            UiKt.AjLargeTitle(f8.l_2.I(composerImpl, R.string.perm_title), null, composerImpl, 0, 2);
            String text = f8.l_2.I(composerImpl, R.string.perm_text);
            float gap = getDp(12);
            x1.l_2 companion = x1.l_2.a;
            y3_2.b(text, h0.c_2.w(companion, 0.0F, gap, 0.0F, 0.0F, 13), UiKt.getAj(composerImpl, 0).getLabel2_0d7_KjU(), 0L, null, null, 0L,
                    null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262136);
            // b0 receives a different key in each branch, and both are closed by the single
            // q(false) after the if, so the pair stays balanced whichever branch runs.
            if (denied) {
                composerImpl.b0(1873013167);
                y3_2.b(f8.l_2.I(composerImpl, R.string.perm_again), h0.c_2.w(companion, 0.0F, getDp(12), 0.0F, 0.0F, 13),
                        UiKt.getAj(composerImpl, 0).getOrange_0d7_KjU(), 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl,
                        0, 0, 262136);
            } else {
                composerImpl.b0(-2066046514);
            }
            composerImpl.q(false);
            // The last int argument passes dirty & 0x70, the bits recorded for onRequest, combined
            // with 0x180000.
            UiKt.AjButton_yZUFuyM(f8.l_2.I(composerImpl, R.string.perm_button), onRequest,
                    h0.c_2.w(companion, 0.0F, getDp(24), 0.0F, 0.0F, 13).c(h0.o1_2.a), false, false, null, true, composerImpl,
                    dirty & 0x70 | 0x180000, 56);
            composerImpl.q(true);
        } else {
            composerImpl.W();
        }
        // u() may return null, in which case nothing is stored; otherwise the MainRenderer keeps
        // the original changed, not dirty.
        h1.x1_2 updateScope = composerImpl.u();
        if (updateScope != null) {
            updateScope.d = new MainRenderer(denied, onRequest, changed, 0);
        }
    }

    private static final q6.p_2 PermissionScreen$lambda$1(boolean denied, e7.a_2 onRequest, int changed, h1.n_2 composer, int force) {
        // changed | 1 sets the low bit before the value goes through h1.t.E.
        PermissionScreen(denied, onRequest, composer, h1.t.E(changed | 1));
        return q6.p_2.a;
    }

    // Entry point used to restart the permission screen on recomposition
    public static q6.p_2 recomposePermissionScreen(boolean denied, e7.a_2 onRequest, int changed, h1.n_2 composer, int force) {
        return PermissionScreen$lambda$1(denied, onRequest, changed, composer, force);
    }

    /**
     * Returns the int as a float unchanged, so getDp(24) is 24.0f.
     */
    private static final float getDp(int value) {
        return value;
    }
}
