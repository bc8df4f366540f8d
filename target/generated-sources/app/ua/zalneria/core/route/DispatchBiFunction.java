package ua.zalneria.core.route;

import functions.PairFunction;

import java.util.function.BiFunction;

import ua.zalneria.core.search.SearchIndex;

/** BiFunction that forwards to one of two lambda bodies, picked by {@link #kind}. */
public final class DispatchBiFunction implements BiFunction {

    public final int kind;
    public final PairFunction function;

    @Override
    public final Object apply(Object obj, Object obj2) {
        // Any kind other than 0, including negatives, goes to SearchIndex.selectFeatures, so an
        // unexpected kind does not throw.
        switch (this.kind) {
            case 0:
                return Alternatives.mobilityPerKm$lambda$1(this.function, obj, obj2);
            default:
                return SearchIndex.selectFeatures(this.function, obj, obj2);
        }
    }

    public DispatchBiFunction(int kind, PairFunction function) {
        this.kind = kind;
        this.function = function;
    }
}
