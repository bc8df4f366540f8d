/*
 * Captures a flag, a value and two size ints. On a two-argument invoke it forwards them, with
 * h1.n_2 and the unboxed int, to speedLimitSignContent for kind 0 or speedLimitSignRetry for any
 * other kind.
 */
package ua.zalneria.nav.ui;

public final class NavPartsLambda
        implements e7.e_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final int value;
    public final boolean flag;
    public final int width;
    public final int height;

    /**
     * The constructor order is flag, value, width, height, kind. invoke passes value before flag
     * to both targets.
     */
    public NavPartsLambda(boolean flag, int value, int width, int height, int kind) {
        this.kind = kind;
        this.value = value;
        this.flag = flag;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return NavPartsKt.speedLimitSignContent(this.value, this.flag, this.width, this.height, composer, changed);
            }
            default:
                break;
        }
        // Every kind but 0 breaks out to here, so both targets receive the same argument list and
        // differ only in which function runs.
        h1.n_2 composer = (h1.n_2) composerArg;
        int changed = (Integer) changedArg;
        return NavPartsKt.speedLimitSignRetry(this.value, this.flag, this.width, this.height, composer, changed);
    }
}
