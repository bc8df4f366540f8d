/*
 * One-argument callback bundling two untyped captured values and a list; invoke casts them by kind
 * and forwards them, with the argument, to scanResults, collectIndexed or matchNear on
 * SearchIndex.
 */
package ua.zalneria.core.search;

import java.util.ArrayList;
import java.util.List;

import base.JunctionWording;

import functions.IsBuiltinCheck;

import ua.zalneria.core.geo.LatLon;

/** One-argument callback that forwards to a SearchIndex lambda body picked by {@link #kind}. */
public final class SearchStep implements IsBuiltinCheck {

    public final int kind;
    public final Object first;
    public final Object second;
    public final List items;

    @Override
    public final Object invoke(Object obj) {
        // Casts happen only here, so constructor values of the wrong types for the kind fail at
        // invoke time with ClassCastException.
        switch (this.kind) {
            case 0:
                return SearchIndex.scanResults((SearchIndex) this.first, (SearchIndex.Memo) this.second, this.items, (Integer) obj);
            case 1:
                return SearchIndex.collectIndexed((ArrayList) this.first, (ArrayList) this.second, this.items, (Integer) obj);
            // Any kind other than 0 or 1 expects a JunctionWording argument instead of an Integer.
            default:
                return SearchIndex.matchNear((SearchIndex) this.first, (LatLon) this.second, this.items, (JunctionWording) obj);
        }
    }

    public SearchStep(Object first, Object second, List items, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.items = items;
    }
}
