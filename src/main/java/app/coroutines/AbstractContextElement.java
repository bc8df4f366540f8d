/*
 * Holds one key and acts as a one-element context: lookup, removal and combining are handed to
 * CoroutineContexts with this element, while fold, getKey and plus stay final.
 */
package app.coroutines;

import functions.Operation;
import support.CoroutineContexts;

// Shared implementation of a context element
public abstract class AbstractContextElement implements Element {
    public final Key key;

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override
    public final Object fold(Operation operation, Object initial) {
        // Calls the operation exactly once, with the initial value and this element, and returns
        // its result.
        return operation.invoke(initial, this);
    }

    @Override
    public Element get(Key key) {
        return CoroutineContexts.getElement(this, key);
    }

    @Override
    public final Key getKey() {
        return key;
    }

    @Override
    public Context2 minusKey(Key key) {
        return CoroutineContexts.minusKeyOf(this, key);
    }

    @Override
    public final Context2 plus(Context2 context) {
        return CoroutineContexts.plusOf(this, context);
    }
}
