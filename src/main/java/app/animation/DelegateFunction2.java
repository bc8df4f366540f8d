/*
 * Packs eleven two-argument composable calls into one Function2, chosen by index. Each call
 * receives the Composer and an Integer from the composition, plus two stored objects and a stored
 * changed value. Indexes 0 to 4 drop the Integer and pass updated changed flags to animation,
 * drawing, composition-local and keyed-content calls. Indexes 5 and up pass the raw changed value
 * and the Integer on to map-screen composables.
 */
package app.animation;

import foundation.Components;

import functions.Function0;
import functions.Function2;
import functions.InBuiltinCheck;

import lang.VoidResult;

import runtime.ComposeRuntime;
import runtime.Composer;
import runtime.ProvidedValue;

import saveable.KeyedContent;

import ua.zalneria.core.fusion.NavState;
import ua.zalneria.core.route.CameraAlert;
import ua.zalneria.nav.engine.Manifest2;
import ua.zalneria.nav.engine.NavUi;
import ua.zalneria.nav.ui.MapScreenKt;

import ui.ModifierChain;

import org.maplibre.android.geometry.LatLng;

public final class DelegateFunction2 implements Function2 {
    /**
     * Caller's changed flags, captured at creation and reused each time invoke() runs.
     */
    public final int changed;
    // Selects which composable invoke() calls.
    public final int index;
    public final Object receiver;
    public final Object valuesHolder;

    /**
     * Argument order is changed value, index, then the objects stored as receiver and
     * valuesHolder.
     */
    public DelegateFunction2(int i, int i2, Object obj, Object obj2) {
        this.index = i2;
        this.receiver = obj;
        this.valuesHolder = obj2;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0:
                Composer composer0 = (Composer) obj;
                ((Integer) obj2).intValue();
                // Bit 1 is set on the input to updateChangedFlags, the same pattern as cases 1 to
                // 3.
                int flags = ComposeRuntime.updateChangedFlags(this.changed | 1);
                ((Transition) this.receiver).animateTo(this.valuesHolder, composer0, flags);
                return VoidResult.INSTANCE;
            case 1:
                Composer composer1 = (Composer) obj;
                ((Integer) obj2).getClass();
                int flags2 = ComposeRuntime.updateChangedFlags(this.changed | 1);
                InBuiltinCheck inBuiltinCheck = (InBuiltinCheck) this.valuesHolder;
                // Components.draw takes the flags first and the modifier chain last, so
                // valuesHolder comes before receiver in this call.
                Components.draw(flags2, inBuiltinCheck, composer1, (ModifierChain) this.receiver);
                return VoidResult.INSTANCE;
            case 2:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                ComposeRuntime.provideValue((ProvidedValue) this.receiver, (Function2) this.valuesHolder, composer, ComposeRuntime.updateChangedFlags(this.changed | 1));
                return VoidResult.INSTANCE;
            case 3:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                ComposeRuntime.provideValues((ProvidedValue[]) this.receiver, (Function2) this.valuesHolder, composer2, ComposeRuntime.updateChangedFlags(this.changed | 1));
                return VoidResult.INSTANCE;
            case 4:
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                ((KeyedContent) this.receiver).render(this.valuesHolder, composer3, ComposeRuntime.updateChangedFlags(this.changed) | 1);
                return VoidResult.INSTANCE;
            case 5:
                LatLng pair = (LatLng) this.receiver;
                Function0 clearFix = (Function0) this.valuesHolder;
                // From case 5 on, the stored changed value and the composition's Integer are
                // passed through unmodified.
                int i = ((Integer) obj2).intValue();
                return MapScreenKt.manualFixDialog(pair, clearFix, this.changed, (Composer) obj, i);
            case 6:
                NavUi ui = (NavUi) this.receiver;
                Function0 search = (Function0) this.valuesHolder;
                int i2 = ((Integer) obj2).intValue();
                return MapScreenKt.searchBar(ui, search, this.changed, (Composer) obj, i2);
            case 7:
                Manifest2 chosen = (Manifest2) this.receiver;
                Function0 onDownload = (Function0) this.valuesHolder;
                int i3 = ((Integer) obj2).intValue();
                return MapScreenKt.regionChooserSlot(chosen, onDownload, this.changed, (Composer) obj, i3);
            case 8:
                NavState nav = (NavState) this.receiver;
                Function0 onClose = (Function0) this.valuesHolder;
                int i4 = ((Integer) obj2).intValue();
                return MapScreenKt.infoPanelContent(nav, onClose, this.changed, (Composer) obj, i4);
            case 9:
                Function0 onPick = (Function0) this.receiver;
                Function0 onCancel = (Function0) this.valuesHolder;
                int i5 = ((Integer) obj2).intValue();
                return MapScreenKt.timePromptContent(onPick, onCancel, this.changed, (Composer) obj, i5);
            // Any index other than 0 to 9 draws the hazard capsule for the stored camera alert and
            // distance.
            default:
                CameraAlert cam = (CameraAlert) this.receiver;
                Double meters = (Double) this.valuesHolder;
                int i6 = ((Integer) obj2).intValue();
                return MapScreenKt.hazardCapsuleContent(cam, meters, this.changed, (Composer) obj, i6);
        }
    }
}
