/*
 * A zero-argument supplier that passes one stored e7.c_2 to one of four MapScreenKt handlers
 * picked by variant.
 */
package ua.zalneria.nav.ui;

public final class MapActionSupplier implements e7.a_2 {
    public final e7.c_2 source;

    public final int variant;

    public MapActionSupplier(e7.c_2 source, int variant) {
        this.variant = variant;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return MapScreenKt.onPrimaryAction(source);
            case 1:
                return MapScreenKt.onSecondaryAction(source);
            case 2:
                return MapScreenKt.onTertiaryAction(source);
            // Any variant other than 0, 1 or 2, negative values included, falls through to
            // onFallbackAction.
            default:
                return MapScreenKt.onFallbackAction(source);
        }
    }
}
