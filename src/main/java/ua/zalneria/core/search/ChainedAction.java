/*
 * One-argument callback over two stored callbacks: kind 0 hands both, plus the argument as an
 * Integer, to SearchIndex.sortEntries; any other kind runs them in sequence and returns
 * VoidResult.INSTANCE.
 */
package ua.zalneria.core.search;

import base.VoidResult;

import functions.IsBuiltinCheck;

/** One-argument callback: kind 0 forwards to a SearchIndex lambda body, otherwise both callbacks run in turn. */
public final class ChainedAction implements IsBuiltinCheck {

    public final int kind;
    public final IsBuiltinCheck first;
    public final IsBuiltinCheck second;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The cast makes a non-Integer argument fail with ClassCastException.
                return SearchIndex.sortEntries(this.first, this.second, (Integer) obj);
            // Kind 1 and the default branch behave the same: first sees the argument before
            // second, and both results are discarded.
            case 1:
                this.first.invoke(obj);
                this.second.invoke(obj);
                return VoidResult.INSTANCE;
            default:
                this.first.invoke(obj);
                this.second.invoke(obj);
                return VoidResult.INSTANCE;
        }
    }

    public ChainedAction(IsBuiltinCheck first, IsBuiltinCheck second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
