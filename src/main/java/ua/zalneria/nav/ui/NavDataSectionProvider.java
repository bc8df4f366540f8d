/*
 * Zero-argument function bound to one section object that, by kind, starts one of five
 * NavDataSectionKt import or export requests, or for 5 and above calls
 * SettingsScreenKt.sliderAction.
 */
package ua.zalneria.nav.ui;

public final class NavDataSectionProvider implements e7.a_2 {
    public final int kind;
    public final d.k_2 section;

    public NavDataSectionProvider(d.k_2 section, int ordinal) {
        this.kind = ordinal;
        this.section = section;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        d.k_2 section = this.section;

        switch (ordinal) {
            case 0:
                return NavDataSectionKt.requestAnyFileImport(section);
            case 1:
                return NavDataSectionKt.requestDbImport(section);
            case 2:
                return NavDataSectionKt.requestClosuresExport(section);
            case 3:
                return NavDataSectionKt.requestClosuresImport(section);
            case 4:
                return NavDataSectionKt.requestEmitterExport(section);
            // The only branch that leaves NavDataSectionKt; kinds 5 and up all land here.
            default:
                return SettingsScreenKt.sliderAction(section);
        }
    }
}
