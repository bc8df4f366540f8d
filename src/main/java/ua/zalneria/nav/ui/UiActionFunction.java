/*
 * Joins three different two-argument UI callbacks in one class, each with its own constructor that
 * fixes the variant: a String with a c_2 callback, an o_2 with an a_2 action, and a j_2 with a
 * t0_2 handler. The fields subject and callback are typed Object so all three can share them, and
 * invoke casts them back. Variant 0 delegates to UiKt.invokeToggle, while variants 1 and 2 call an
 * e function on another class directly and then return p_2.a.
 */
package ua.zalneria.nav.ui;

import e7.a_2;
import e7.c_2;
import e7.e_2;
import h1.n_2;
import h1.t;
import q6.p_2;
import s3.j_2;
import x1.o_2;
import z0.t0_2;

public final class UiActionFunction implements e_2 {
    public final Object subject;
    public final boolean flag;
    public final Object callback;
    public final int flags;
    public final int variant;

    public UiActionFunction(String subject, boolean flag, c_2 callback, int flags) {
        this.variant = 0;
        this.subject = subject;
        this.flag = flag;
        this.callback = callback;
        this.flags = flags;
    }

    public UiActionFunction(o_2 modifier, a_2 action, boolean flag, int flags) {
        this.variant = 1;
        this.subject = modifier;
        this.flag = flag;
        this.callback = action;
        this.flags = flags;
    }

    public UiActionFunction(boolean flag, j_2 source, t0_2 handler, int flags) {
        this.variant = 2;
        this.flag = flag;
        this.subject = source;
        this.callback = handler;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                return UiKt.invokeToggle(
                        (String) this.subject,
                        this.flag,
                        (c_2) this.callback,
                        this.flags,
                        (n_2) p1,
                        ((Integer) p2).intValue());
            case 1:
                {
                    o_2 modifier = (o_2) this.subject;
                    a_2 action = (a_2) this.callback;
                    boolean flag = this.flag;
                    n_2 composer = (n_2) p1;
                    ((Integer) p2).intValue();
                    // The second call argument is unboxed but its value is not used. The int
                    // passed on comes from the stored flags with bit 0 set before t.E is applied,
                    // so flags 6 becomes 7 and flags 7 stays 7.
                    int changed = t.E(this.flags | 1);
                    androidx.room.r0_2.e(
                            modifier, action, flag, composer, changed);
                    // The result of the call above is not returned, so this variant always yields
                    // p_2.a.
                    return p_2.a;
                }
            default:
                {
                    j_2 source = (j_2) this.subject;
                    t0_2 handler = (t0_2) this.callback;
                    boolean flag = this.flag;
                    n_2 composer = (n_2) p1;
                    ((Integer) p2).intValue();
                    // Same derivation as variant 1: stored flags with bit 0 set, then t.E,
                    // ignoring the value from p2.
                    int changed = t.E(this.flags | 1);
                    a.a_2.e(
                            flag, source, handler, composer, changed);
                    // As in variant 1, the callee's result is dropped and p_2.a is returned.
                    return p_2.a;
                }
        }
    }
}
