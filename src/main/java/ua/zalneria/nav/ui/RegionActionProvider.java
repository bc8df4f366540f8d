/*
 * A no-argument function object bound to a Context and a Region. Invoke calls
 * NeedMapKt.startRegionsClick for mode 0 and NeedMapKt.startRegionsFromEndGap for every other
 * mode, and returns that call's result.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.nav.engine.Region;

public final class RegionActionProvider implements e7.a_2 {
    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;
    public final Context context;
    public final Region region;

    public RegionActionProvider(Context context, Region region, int mode) {
        this.mode = mode;
        this.context = context;
        this.region = region;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return NeedMapKt.startRegionsClick(this.context, this.region);
            // Reached by every nonzero mode, negative values included.
            default:
                return NeedMapKt.startRegionsFromEndGap(this.context, this.region);
        }
    }
}
