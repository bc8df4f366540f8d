/*
 * Zero-argument function over one stored object: kinds 0 and 1 cast it to e7.a_2 for two
 * MapScreenKt preview-card helpers, and any other kind casts it to RegionState for
 * SettingsScreenKt.progressOf.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.maps.RegionState;

public final class ValueProvider implements e7.a_2 {
    public final int kind;
    public final Object value;

    public ValueProvider(int ordinal, Object instance) {
        this.kind = ordinal;
        this.value = instance;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        Object value = this.value;
        switch (ordinal) {
            case 0:
                return MapScreenKt.previewCardContent((e7.a_2)value);
            case 1:
                return MapScreenKt.previewCardCallback((e7.a_2)value);
            default:
                return SettingsScreenKt.progressOf((RegionState) value);
        }
    }
}
