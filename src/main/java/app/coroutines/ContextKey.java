/*
 * INSTANCE gives one shared key, created when the class loads.
 */
package app.coroutines;

public final class ContextKey implements Key {

    public static final ContextKey INSTANCE = new ContextKey();
}
