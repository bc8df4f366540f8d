/*
 * Stores two untyped captured values and a kind. On a no-argument invoke it casts them to the pair
 * the selected target needs, calls it and returns its result. The fourteen branches reach the
 * bridges screen, main activity, map screen, navigation data section, settings screen and UiKt.
 * Which field holds which value is fixed per kind, and several branches pass them to the target in
 * a different order. Constructors and invoke must therefore agree on placement.
 */
package ua.zalneria.nav.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import ua.zalneria.core.search.SearchHit;
import ua.zalneria.nav.engine.BridgeFeed;
import ua.zalneria.nav.engine.RegionDownload;

public final class MultiSupplierLambda
        implements e7.a_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    /**
     * In kinds 0, 5, 9 and 10 argument holds the Context and subject holds the other value.
     * Elsewhere each field holds whatever its branch casts it to.
     */
    public final Object subject;
    public final Object argument;

    /**
     * Stores subject and argument exactly as given. The Context-first constructor at the end of
     * the class maps its parameters the other way round.
     */
    public MultiSupplierLambda(int kind, Object subject, Object argument) {
        this.kind = kind;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                BridgeFeed.News news = (BridgeFeed.News) this.subject;
                Context context = (Context) this.argument;
                return BridgesScreenKt.openNewsUrl(news, context);
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.subject;
                String query = (String) this.argument;
                return MainActivity.submitSearch(mainActivity, query);
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.subject;
                SearchHit hit = (SearchHit) this.argument;
                return MainActivity.replaceWithPendingGeo(mainActivity, hit);
            }
            case 3: {
                RegionDownload.Interrupted interrupted = (RegionDownload.Interrupted) this.subject;
                h1.e1_2 state = (h1.e1_2) this.argument;
                return MapScreenKt.dataBackgroundInterrupted(interrupted, state);
            }
            case 4: {
                SharedPreferences prefs = (SharedPreferences) this.subject;
                h1.e1_2 state = (h1.e1_2) this.argument;
                return MapScreenKt.noVoiceCardAction(prefs, state);
            }
            case 5: {
                // argument is read before subject here, and regionChooserAction receives the
                // Context first.
                Context context = (Context) this.argument;
                e7.a_2 back = (e7.a_2) this.subject;
                return MapScreenKt.regionChooserAction(context, back);
            }
            case 6: {
                e7.a_2 onClick = (e7.a_2) this.subject;
                h1.e1_2 state = (h1.e1_2) this.argument;
                return MapScreenKt.statusDotTrailingContent(onClick, state);
            }
            case 7: {
                e7.c_2 callback = (e7.c_2) this.subject;
                SearchHit hit = (SearchHit) this.argument;
                return MapScreenKt.searchOverlayHit(callback, hit);
            }
            case 8: {
                h1.e1_2 firstState = (h1.e1_2) this.subject;
                h1.e1_2 secondState = (h1.e1_2) this.argument;
                return MapScreenKt.mapScreenClickHandler101(firstState, secondState);
            }
            case 9: {
                List list = (List) this.subject;
                Context context = (Context) this.argument;
                // The target takes the Context first even though the list is stored in subject;
                // kind 10 below reverses its fields the same way.
                return NavDataSectionKt.updateRegionsOrCountry(context, list);
            }
            case 10: {
                h0.l1_2 scope = (h0.l1_2) this.subject;
                Context context = (Context) this.argument;
                return SettingsScreenKt.onButtonClick(context, scope);
            }
            case 11: {
                Category category = (Category) this.subject;
                h1.e1_2 state = (h1.e1_2) this.argument;
                return SettingsScreenKt.categoryAction(category, state);
            }
            case 12: {
                e7.c_2 callback = (e7.c_2) this.subject;
                Object value = this.argument;
                return UiKt.invokeSegmentSelect(callback, value);
            }
            // Kind 13 and any unmatched value end here, expecting an e7.a_2 in subject and an
            // AjMenuItem in argument.
            default: {
                e7.a_2 dismiss = (e7.a_2) this.subject;
                AjMenuItem item = (AjMenuItem) this.argument;
                return UiKt.invokeMenuItemClick(dismiss, item);
            }
        }
    }

    /**
     * This Context-first overload puts the Context into argument and the other object into
     * subject. That matches the branches that cast argument to Context, e.g. (context, list, 9)
     * yields subject list and argument context for kind 9.
     */
    public MultiSupplierLambda(Context context, Object subject, int kind) {
        this.kind = kind;
        this.argument = context;
        this.subject = subject;
    }
}
