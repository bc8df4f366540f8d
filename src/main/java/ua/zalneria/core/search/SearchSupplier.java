/*
 * No-argument callback bound to one SearchIndex; invoke passes that index to byCategory for kind
 * 0, settlementGrid for kind 1 and cities for any other kind.
 */
package ua.zalneria.core.search;

import functions.Producer;

/** No-argument callback that forwards to a SearchIndex lambda body picked by {@link #kind}. */
public final class SearchSupplier implements Producer {

    public final int kind;
    public final SearchIndex index;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SearchIndex.byCategory(this.index);
            case 1:
                return SearchIndex.settlementGrid(this.index);
            default:
                return SearchIndex.cities(this.index);
        }
    }

    /**
     * The index is stored as given; a null one is passed on unchecked.
     */
    public SearchSupplier(SearchIndex index, int kind) {
        this.kind = kind;
        this.index = index;
    }
}
