/*
 * Holds a boolean and an int. Given h1.n_2 and an Integer, it forwards them to one of four
 * MapScreenKt flag functions chosen by kind, always passing flag before index.
 */
package ua.zalneria.nav.ui;

public final class FlagIntLambda
        implements e7.e_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final boolean flag;
    public final int index;

    /**
     * Parameters arrive as index, kind, flag, which differs from field order, so callers must
     * follow this signature rather than the field layout.
     */
    public FlagIntLambda(int index, int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        h1.n_2 composer = (h1.n_2) composerArg;
        int changed = (Integer) changedArg;
        switch (kind) {
            case 0: {
                return MapScreenKt.flagIndicator(this.flag, this.index, composer, changed);
            }
            case 1: {
                return MapScreenKt.flagBadge(this.flag, this.index, composer, changed);
            }
            case 2: {
                return MapScreenKt.flagLabel(this.flag, this.index, composer, changed);
            }
            // Kind 3 and any value outside 0 to 2 break out of the switch to flagIcon below.
            default:
                break;
        }
        return MapScreenKt.flagIcon(this.flag, this.index, composer, changed);
    }
}
