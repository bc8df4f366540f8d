/*
 * Adapts a three-argument invoke to one of two BridgesScreenKt functions. The two stored states
 * are passed ahead of the call's own arguments. Variant 0 picks bridgesRowContent, and every other
 * value picks bridgesContent.
 */
package ua.zalneria.nav.ui;

public final class BridgesRenderer implements e7.f_2 {
    public final int variant;
    public final h1.e1_2 first;
    public final h1.w2_2 second;

    public BridgesRenderer(h1.e1_2 firstState, h1.w2_2 secondState, int variant) {
        this.variant = variant;
        this.first = firstState;
        this.second = secondState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Object result;
        switch (this.variant) {
            case 0:
                // obj must be an h0.l1_2 here, unlike the default branch, which casts it to
                // h0.y_2.
                result = BridgesScreenKt.bridgesRowContent(this.first, this.second, (h0.l1_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                return result;
            default:
                result = BridgesScreenKt.bridgesContent(this.first, this.second, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                return result;
        }
    }
}
