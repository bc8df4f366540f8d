/*
 * Holds one boolean and a kind, and on each invoke passes the boolean to one of two MapScreenKt
 * functions chosen by kind, returning that function's result unchanged.
 */
package ua.zalneria.nav.ui;

public final class BooleanSupplierLambda
        implements e7.a_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final boolean flag;

    public BooleanSupplierLambda(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        boolean flag = this.flag;
        // Java matches switch labels by value, so the default label's position does not matter.
        // Kind 0 goes to voiceButton, and every other value, such as 1 or -1, goes to
        // viewModeButtonSlot.
        switch (kind) {
            default: {
                return MapScreenKt.viewModeButtonSlot(flag);
            }
            case 0: {
                return MapScreenKt.voiceButton(flag);
            }
        }
    }
}
