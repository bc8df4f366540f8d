/*
 * Zero-argument function bound to a Context and a SearchHit; kind 0 calls MapScreenKt.previewCard
 * with them and any other kind calls previewSearchHitContent with the same pair.
 */
package ua.zalneria.nav.ui;

import android.content.Context;

import ua.zalneria.core.search.SearchHit;

public final class SearchHitProvider implements e7.a_2 {
    public final int kind;
    public final Context context;
    public final SearchHit hit;

    public SearchHitProvider(Context context, SearchHit hit, int ordinal) {
        this.kind = ordinal;
        this.context = context;
        this.hit = hit;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        Context context = this.context;
        SearchHit hit = this.hit;

        switch (ordinal) {
            case 0:
                return MapScreenKt.previewCard(context, hit);
            default:
                return MapScreenKt.previewSearchHitContent(context, hit);
        }
    }
}
