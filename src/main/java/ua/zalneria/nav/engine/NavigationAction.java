/*
 * Wraps one of three two-argument static calls in a Runnable. An integer tag picks the call, and
 * two untyped slots carry its operands. The caller must pair the tag with operands of the matching
 * types.
 */
package ua.zalneria.nav.engine;

import ua.zalneria.core.route.Router;
import ua.zalneria.core.search.SearchIndex;

public final class NavigationAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public NavigationAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // The operand order depends on the tag. For 0, first is a ClipBank and second is a
        // Session. For 1 and every other value, first is the Navigation and second is a Router (1)
        // or a SearchIndex (otherwise). A mismatch throws ClassCastException here.
        switch (this.kind) {
            case 0:
                VoiceGuide.Session.prefetchBank((ClipBank) this.first, (VoiceGuide.Session) this.second);
                break;
            case 1:
                Navigation.attachRouter((Navigation) this.first, (Router) this.second);
                break;
            default:
                Navigation.attachSearchIndex((Navigation) this.first, (SearchIndex) this.second);
                break;
        }
    }
}
