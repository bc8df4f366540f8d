/*
 * A one-argument callback whose variant picks among six unrelated operations, each combining the
 * stored value with the call's argument. Both must have the types that variant casts them to, or
 * invoke throws ClassCastException.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import java.util.Map;

import ua.zalneria.core.motion.MotionPreference;
import ua.zalneria.core.route.Priority;
import ua.zalneria.core.search.SearchHit;
import ua.zalneria.nav.data.Settings;

public final class MultiCaseCallback implements e7.c_2 {
    public final Object value;
    public final int variant;

    public MultiCaseCallback(int variant, Object value) {
        this.variant = variant;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Variant 0 unboxes the argument, so a null argument throws NullPointerException
                // here.
                return MainActivity.updateIntState((h1.d1_2) value, ((Integer) obj).intValue());
            case 1:
                return MapScreenKt.createMapView((org.maplibre.android.maps.f0_2) value, (Context) obj);
            case 2:
                return NavPartsKt.drawPriority((Priority) value, (g2.e_2) obj);
            case 3:
                return PoiKindKt.kindForKey((Map) value, (String) obj);
            case 4:
                return Recents.serialize((ValueDispatcher) value, (SearchHit) obj);
            // Every variant from 5 upward, and any negative one, goes to
            // SettingsScreenKt.withMotionPreference.
            default:
                return SettingsScreenKt.withMotionPreference((MotionPreference) value, (Settings) obj);
        }
    }
}
