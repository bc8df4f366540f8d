/*
 * Captures two untyped objects and a kind. On a three-argument invoke it casts them, the scope,
 * h1.n_2 and the unboxed int to the types the chosen target expects before calling it. The six
 * branches cover a bridges news row, labeledContent, timePrompt with two e7.a_2 callbacks, a
 * need-map country button, a mock state row and a voice status row. The scope is cast to h0.l1_2
 * for kinds 0, 3 and the fallback, and to h0.y_2 for kinds 1, 2 and 4. The caller must supply the
 * scope type the branch casts to.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import java.text.SimpleDateFormat;

import ua.zalneria.nav.engine.BridgeFeed;
import ua.zalneria.nav.engine.Manifest2;
import ua.zalneria.nav.engine.MockOutput;
import ua.zalneria.nav.engine.RegionDownload;

public final class TripleDispatchLambda
        implements e7.f_2 {
    // selects which of the bundled lambda bodies invoke runs
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Fields are set in parameter order after kind, and their types are checked only when invoke
     * casts them.
     */
    public TripleDispatchLambda(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                BridgeFeed.News news = (BridgeFeed.News) this.first;
                SimpleDateFormat dateFormat = (SimpleDateFormat) this.second;
                h0.l1_2 rowScope = (h0.l1_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                // Throws NullPointerException if changedArg is null, as in every branch below.
                int changed = (Integer) changedArg;
                return BridgesScreenKt.newsRow(news, dateFormat, rowScope, composer, changed);
            }
            case 1: {
                String label = (String) this.first;
                Context context = (Context) this.second;
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return MapScreenKt.labeledContent(label, context, boxScope, composer, changed);
            }
            case 2: {
                // Both callbacks are passed on in stored order, first then second, so constructing
                // with them swapped swaps their roles in timePrompt.
                e7.a_2 playForward = (e7.a_2) this.first;
                e7.a_2 playBack = (e7.a_2) this.second;
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return MapScreenKt.timePrompt(playForward, playBack, boxScope, composer, changed);
            }
            case 3: {
                RegionDownload.NeedMap needMap = (RegionDownload.NeedMap) this.first;
                Manifest2 manifest2 = (Manifest2) this.second;
                h0.l1_2 rowScope = (h0.l1_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return NeedMapKt.countryButtonContent(needMap, manifest2, rowScope, composer, changed);
            }
            case 4: {
                MockOutput.State state = (MockOutput.State) this.first;
                Context context = (Context) this.second;
                h0.y_2 boxScope = (h0.y_2) scopeArg;
                h1.n_2 composer = (h1.n_2) composerArg;
                int changed = (Integer) changedArg;
                return SettingsScreenKt.createMockStateRow(state, context, boxScope, composer, changed);
            }
        }
        // Kind 5 and any unmatched kind expect a String and an h1.e1_2 here and reach
        // createVoiceStatusRow.
        String text = (String) this.first;
        h1.e1_2 textState = (h1.e1_2) this.second;
        h0.l1_2 rowScope = (h0.l1_2) scopeArg;
        h1.n_2 composer = (h1.n_2) composerArg;
        int changed = (Integer) changedArg;
        return SettingsScreenKt.createVoiceStatusRow(text, textState, rowScope, composer, changed);
    }
}
