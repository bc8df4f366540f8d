/*
 * A three-argument function object with two behaviours, fixed by the constructor that built it.
 * The slot constructor sets mode 0, and invoke then passes the flag, the slot and the three call
 * values to MapScreenKt.savePlaceRow. The action constructor sets mode 1. In that mode invoke
 * reads a long through composer3.a(a1.a), stores a z0.c_2 built from that value, the action and
 * the flag, and returns the first call value joined with it by b2.h_2.c.
 */
package ua.zalneria.nav.ui;

import z0.a1;
import z0.z0_2;

public final class ColorSlotLambda implements e7.f_2 {
    public final boolean enabled;

    /** 0 for the saved place row, 1 for the composed modifier. */
    public final int mode;

    /**
     * Holds a Places.Slot in mode 0 and an e7.a_2 in mode 1. Because invoke casts this field
     * according to mode, the constructor that set the mode must also be the one that filled this
     * field.
     */
    public final Object target;

    public ColorSlotLambda(boolean enabled, Places.Slot slot) {
        this.mode = 0;
        this.enabled = enabled;
        this.target = slot;
    }

    public ColorSlotLambda(e7.a_2 action, boolean enabled) {
        this.mode = 1;
        this.target = action;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                h0.l1_2 boxScope = (h0.l1_2) obj;
                h1.n_2 composer = (h1.n_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                return MapScreenKt.savePlaceRow(this.enabled, (Places.Slot) this.target, boxScope, composer, intValue);
            default:
                e7.a_2 provider = (e7.a_2) this.target;
                x1.o_2 composed = (x1.o_2) obj;
                h1.n_2 composer2 = (h1.n_2) obj2;
                ((Integer) obj3).intValue();
                h1.j0_2 composer3 = (h1.j0_2) composer2;
                composer3.b0(-196777734);
                // Read fresh on every invoke, so a change in this value reaches the comparison
                // below.
                long color = ((z0_2) composer3.a(a1.a)).a;

                // The non-short-circuit | makes all three checks g, h and i run on every pass,
                // even after one of them returns true.
                boolean changedColor = composer3.g(color) | composer3.h(provider);
                boolean enabled = this.enabled;
                boolean changedAll = changedColor | composer3.i(enabled);
                // Reuses the remembered callback unless the color, action or flag changed.
                Object next = composer3.Q();
                if (changedAll || next == h1.m_2.a) {
                    next = new z0.c_2(color, provider, enabled);
                    composer3.l0(next);
                }
                // The returned object is the first call value combined with the remembered z0.c_2,
                // not the first call value itself.
                x1.o_2 result = b2.h_2.c(composed, (e7.c_2) next);
                composer3.q(false);
                return result;
        }
    }
}
