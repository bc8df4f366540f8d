/*
 * A two-argument invoke that passes its stored value to one of four content functions chosen by
 * variant: a String message, a SearchHit, or a state in two forms. In every branch the first
 * argument is cast to h1.n_2 and the second is unboxed to an int, so a null second argument throws
 * NullPointerException.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.search.SearchHit;

public final class NavCallbackDispatcher implements e7.e_2 {
    public final Object value;
    public final int variant;

    public NavCallbackDispatcher(int variant, Object obj) {
        this.variant = variant;
        this.value = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object result;
        int intValue;
        switch (this.variant) {
            case 0:
                intValue = ((Integer) obj2).intValue();
                result = MainActivity.messageContent((String) this.value, (h1.n_2) obj, intValue);
                return result;
            case 1:
                intValue = ((Integer) obj2).intValue();
                result = MainActivity.searchHitContent((SearchHit) this.value, (h1.n_2) obj, intValue);
                return result;
            case 2:
                intValue = ((Integer) obj2).intValue();
                result = MapScreenKt.stateContent((h1.w2_2) this.value, (h1.n_2) obj, intValue);
                return result;
            // Any variant outside 0 to 2 treats the value as h1.e1_2 and calls
            // editableStateContent.
            default:
                intValue = ((Integer) obj2).intValue();
                result = MapScreenKt.editableStateContent((h1.e1_2) this.value, (h1.n_2) obj, intValue);
                return result;
        }
    }
}
