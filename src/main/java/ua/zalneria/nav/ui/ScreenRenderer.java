/*
 * A shared three-argument adapter for eleven content functions across BridgesScreenKt,
 * MapScreenKt, NavDataSectionKt, SettingsScreenKt and UiKt. It stores three untyped values and, on
 * invoke, casts them and the call's arguments to whatever the variant's target expects. An
 * instance works only if it was built with values matching its variant; otherwise the first invoke
 * throws ClassCastException. Several variants pass the stored values out of field order, and a
 * second constructor accepts second and third in swapped positions.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;

import ua.zalneria.core.bridges.KyivBridges;
import ua.zalneria.core.fusion.NavState;
import ua.zalneria.core.geo.LatLon;
import ua.zalneria.nav.engine.BridgeFeed;
import ua.zalneria.nav.engine.Manifest2;

public final class ScreenRenderer implements e7.f_2 {
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;

    public ScreenRenderer(Object first, Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Object screenRenderer;
        switch (this.variant) {
            case 0:
                screenRenderer = BridgesScreenKt.bridgeDetailsCell((KyivBridges.State) first, (SimpleDateFormat) second,
                        (h1.w2_2) third, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 1:
                // Here third is the news item and second the date format, the reverse of the order
                // in which newsItemContent receives them.
                screenRenderer = BridgesScreenKt.newsItemContent((Context) first, (BridgeFeed.News) third,
                        (SimpleDateFormat) second, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 2:
                screenRenderer = MapScreenKt.preferencesPanelContent((SharedPreferences) first, (Context) second,
                        (h1.e1_2) third, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 3:
                // Variants 3, 4 and 5 expect the first call argument to be a j0.c_2 rather than an
                // h0.y_2.
                screenRenderer = MapScreenKt.manifestItemContent((Context) first, (e7.a_2) second,
                        (Manifest2) third, (j0.c_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 4:
                screenRenderer = MapScreenKt.searchOverlayDetail((LatLon) first, (NavState) second,
                        (e7.c_2) third, (j0.c_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 5:
                screenRenderer = MapScreenKt.stateItemContent((Context) first, (h1.e1_2) second,
                        (h1.e1_2) third, (j0.c_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 6:
                screenRenderer = MapScreenKt.statusDotContent((Context) first, (StatusDotKind) second,
                        (NavState) third, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 7:
                // contextPanelContent takes third before second, so the h1.w2_2 state must be
                // stored in third and the h1.e1_2 state in second.
                screenRenderer = MapScreenKt.contextPanelContent((Context) first,
                        (h1.w2_2) third, (h1.e1_2) second, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 8:
                // As in variant 7, the stored values are passed as third, then second.
                screenRenderer = NavDataSectionKt.launcherStateContent((d.k_2) first,
                        (h1.w2_2) third, (h1.w2_2) second, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            case 9:
                screenRenderer = SettingsScreenKt.launcherSectionContent((d.k_2) first,
                        (h1.e1_2) second, (o7.u_2) third, (h0.y_2) obj, (h1.n_2) obj2,
                        ((Integer) obj3).intValue());
                return screenRenderer;
            // Every variant above 9 or below 0 lands here: first and second must be Strings, third
            // an e2.t, and obj an h0.l1_2.
            default:
                screenRenderer = UiKt.labeledIconRow((String) first, (String) second, (e2.t) third,
                        (h0.l1_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
                return screenRenderer;
        }
    }

    // Same as the other constructor, but takes the second and third values in reverse order.
    public ScreenRenderer(Object first, Object third, Object second, int variant, boolean reversed) {
        // The boolean gives this overload a signature distinct from the four-argument one; a call
        // with (a, b, c, v, true) stores b in third and c in second.
        this.variant = variant;
        this.first = first;
        this.third = third;
        this.second = second;
    }
}
