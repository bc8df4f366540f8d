package ua.zalneria.core.fusion;

import functions.InBuiltinCheck;

public final class RejectedInvoker implements InBuiltinCheck {
    public final Long f$0;

    public RejectedInvoker(Long l) {
        this.f$0 = l;
    }

    @Override
    public final Object invoke(Object obj) {
        // obj must be a FusionEngine.Rejected; the Long given at construction is passed along with
        // it.
        return FusionEngine.matchesAnchor(this.f$0, (FusionEngine.Rejected) obj);
    }
}
