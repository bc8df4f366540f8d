/*
 * Binds a Manifest2 so that a three-argument invoke can pass it, with an l1_2, an n_2 and an
 * unboxed int, to the map-screen region chooser (variant 0) or to the need-map country-or-region
 * button content (any other variant).
 */
package ua.zalneria.nav.ui;

import e7.f_2;
import h0.l1_2;
import h1.n_2;
import ua.zalneria.nav.engine.Manifest2;

public final class ManifestMapFunction implements f_2 {
    /**
     * The same object is handed to both targets; this class only reads it.
     */
    public final Manifest2 manifest;
    public final int variant;

    public ManifestMapFunction(Manifest2 manifest, int variant) {
        this.variant = variant;
        this.manifest = manifest;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (this.variant) {
            case 0:
                return MapScreenKt.regionChooser(this.manifest, (l1_2) p1, (n_2) p2, ((Integer) p3).intValue());
            default:
                return NeedMapKt.countryOrRegionButtonContent(this.manifest, (l1_2) p1, (n_2) p2, ((Integer) p3).intValue());
        }
    }
}
