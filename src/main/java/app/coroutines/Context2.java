package app.coroutines;

import functions.Operation;

/* Elements that can be looked up, removed and combined by key. */
public interface Context2 {

    Element get(Key key);

    /**
     * For a single AbstractContextElement, fold calls operation once with arg and that element.
     */
    Object fold(Operation operation, Object arg);

    Context2 minusKey(Key key);

    Context2 plus(Context2 context);
}
