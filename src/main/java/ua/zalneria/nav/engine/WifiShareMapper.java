/*
 * Exposes four WifiShare operations on a set of names as an InBuiltinCheck. The HashSet is bound
 * at construction, and each invoke call supplies one name. The kind tag decides whether that name
 * is included, excluded, matched or labelled.
 */
package ua.zalneria.nav.engine;

import java.util.HashSet;

import functions.InBuiltinCheck;

public final class WifiShareMapper implements InBuiltinCheck {
    public final int kind;
    public final HashSet names;

    public WifiShareMapper(HashSet names, int kind) {
        this.kind = kind;
        this.names = names;
    }

    @Override
    public final Object invoke(Object arg) {
        int kind = this.kind;
        HashSet names = this.names;
        // The argument must be a String or null. Kinds 0 to 2 select an operation explicitly, and
        // every other kind falls to labelName.
        String name = (String) arg;
        switch (kind) {
            case 0:
                return WifiShare.includeName(names, name);
            case 1:
                return WifiShare.excludeName(names, name);
            case 2:
                return WifiShare.matchName(names, name);
            default:
                return WifiShare.labelName(names, name);
        }
    }
}
