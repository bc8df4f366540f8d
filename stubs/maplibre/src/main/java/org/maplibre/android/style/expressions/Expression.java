// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a style expression; its builders come with the code that uses them.
package org.maplibre.android.style.expressions;

public class Expression {
}
