/*
 * An immutable holder that groups a Context with three h1.e1_2 states so they travel as one value;
 * it has no behaviour beyond its constructor.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

public final class UiDependencies {
    public final Context context;
    public final h1.e1_2 stateA;
    public final h1.e1_2 stateB;
    public final h1.e1_2 stateC;

    public UiDependencies(Context context, h1.e1_2 stateA, h1.e1_2 stateB,
            h1.e1_2 stateC) {
        this.context = context;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
    }
}
