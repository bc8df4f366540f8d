/*
 * Singleton holding two app-wide booleans, dark and darkKnown, each kept in an object from h1.t.v
 * that starts as TRUE and FALSE respectively.
 */
package ua.zalneria.nav.ui;

public final class AjUi {
    public final static int $stable = 0;
    public final static AjUi INSTANCE;
    private final static h1.e1_2 dark$delegate;
    private final static h1.e1_2 darkKnown$delegate;

    private AjUi() {
    }

    public final boolean getDark() {
        // The setters below only ever store Boolean.valueOf results, which this cast unboxes.
        return (Boolean) dark$delegate.getValue();
    }

    public final boolean getDarkKnown() {
        return (Boolean) darkKnown$delegate.getValue();
    }

    public final void setDark(boolean value) {
        dark$delegate.setValue(Boolean.valueOf(value));
    }

    public final void setDarkKnown(boolean value) {
        darkKnown$delegate.setValue(Boolean.valueOf(value));
    }
    static {
        INSTANCE = new AjUi();
        dark$delegate = h1.t.v(Boolean.TRUE);
        darkKnown$delegate = h1.t.v(Boolean.FALSE);
    }
}
