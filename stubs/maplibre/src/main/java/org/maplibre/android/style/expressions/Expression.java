// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a style expression; only a feature-property lookup is built here.
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator;
    private final String argument;

    private Expression(String operator, String argument) {
        this.operator = operator;
        this.argument = argument;
    }

    /** The value of the feature's property [key]. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }
}
