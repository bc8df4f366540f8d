/*
 * Implements g.b_2 by passing the received Map, with the stored MainActivity, to one of two
 * MainActivity static handlers chosen by variant.
 */
package ua.zalneria.nav.ui;

import java.util.Map;

public final class PermissionResultHandler implements g.b_2 {
    public final MainActivity activity;
    public final int variant;

    public PermissionResultHandler(MainActivity mainActivity, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
    }

    @Override
    public final void a(Object obj) {
        switch (this.variant) {
            case 0:
                // Nothing is returned, and a non-Map argument throws ClassCastException.
                MainActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
            default:
                MainActivity.onExtraPermissionsResult(this.activity, (Map) obj);
                return;
        }

    }
}
