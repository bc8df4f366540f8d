/*
 * Holds two untyped values and two ints, and on a two-argument invoke casts them for the function
 * chosen by variant: SettingsScreenKt.clickableItem for 0, and UiKt.styledText for any other
 * value. What first and second must be therefore depends on variant. An instance built with values
 * of the wrong types fails with ClassCastException only when it is invoked.
 */
package ua.zalneria.nav.ui;

public final class ComposableRenderer implements e7.e_2 {
    public final Object first;
    public final int firstInt;
    public final int variant;
    public final Object second;
    public final int secondInt;

    public ComposableRenderer(Object first, Object second, int firstInt, int secondInt, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object screenRenderer;
        switch (this.variant) {
            case 0:
                screenRenderer = SettingsScreenKt.clickableItem((e7.a_2) first,
                        (e7.e_2) second, firstInt, secondInt, (h1.n_2) obj, ((Integer) obj2).intValue());
                return screenRenderer;
            default:
                screenRenderer = UiKt.styledText((String) first, (x1.o_2) second,
                        firstInt, secondInt, (h1.n_2) obj, ((Integer) obj2).intValue());
                return screenRenderer;
        }
    }
}
