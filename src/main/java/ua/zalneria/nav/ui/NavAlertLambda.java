/*
 * A two-argument function object with two behaviours, one per constructor. The NavState
 * constructor sets mode 0, and invoke then calls MapScreenKt.navStatusPanel. The String
 * constructor sets mode 1, and invoke then calls UiKt.invokePromptButtons with two labels and two
 * actions. The fields first, second and third are typed Object so that both layouts fit, and each
 * branch casts them back to the types its constructor stored.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.core.route.CameraAlert;
import ua.zalneria.core.route.SpeedLimit;

public final class NavAlertLambda implements e7.e_2 {
    /** 0 for the navigation panel, 1 for the prompt buttons. */
    public final int mode;
    /**
     * Holds a NavState in mode 0 and the first String label in mode 1.
     */
    public final Object first;
    public final e7.a_2 action;
    /**
     * Holds a SpeedLimit in mode 0 and the second String label in mode 1.
     */
    public final Object second;
    /**
     * Holds a CameraAlert in mode 0 and the second e7.a_2 in mode 1.
     */
    public final Object third;
    public final boolean flag;
    public final int changed;
    public final int defaults;

    public NavAlertLambda(NavState navState, SpeedLimit speedLimit, CameraAlert cameraAlert, boolean flag, e7.a_2 action, int changed, int defaults) {
        this.mode = 0;
        this.first = navState;
        this.second = speedLimit;
        this.third = cameraAlert;
        this.flag = flag;
        this.action = action;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Parameters alternate between label and action: str goes with action and str2 with action2,
     * which end up in first, action, second and third.
     */
    public NavAlertLambda(String str, e7.a_2 action, String str2, e7.a_2 action2, boolean flag, int changed, int defaults) {
        this.mode = 1;
        this.first = str;
        this.action = action;
        this.second = str2;
        this.third = action2;
        this.flag = flag;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                h1.n_2 composer = (h1.n_2) obj;
                int intValue = ((Integer) obj2).intValue();
                return MapScreenKt.navStatusPanel((NavState) this.first, (SpeedLimit) this.second, (CameraAlert) this.third, this.flag, this.action, this.changed, this.defaults, composer, intValue);
            // Any nonzero mode reads first and second as String, so an object built with the
            // NavState constructor must keep mode 0.
            default:
                h1.n_2 composer2 = (h1.n_2) obj;
                int intValue2 = ((Integer) obj2).intValue();
                return UiKt.invokePromptButtons((String) this.first, this.action, (String) this.second, (e7.a_2) this.third, this.flag, this.changed, this.defaults, composer2, intValue2);
        }
    }
}
