package ua.zalneria.core.fusion;

import functions.InBuiltinCheck;
import gnss.PendingGnss;

import java.util.function.Predicate;

public final class FusionFilter implements Predicate {
    public final int $$r8$classId;
    public final InBuiltinCheck f$0;

    /**
     * The int picks the check: 0 needs a PendingGnss, any other value a RejectedInvoker, else test
     * throws ClassCastException.
     */
    public FusionFilter(InBuiltinCheck internalFlowCollector, int i) {
        this.$$r8$classId = i;
        this.f$0 = internalFlowCollector;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.$$r8$classId;
        InBuiltinCheck kFunction1 = this.f$0;
        // The class id picks which check the predicate runs
        switch (i) {
            case 0:
                return FusionEngine.testPendingGnss((PendingGnss) kFunction1, obj);
            // Every id other than 0 lands here, not only 1.
            default:
                return FusionEngine.testRejected((RejectedInvoker) kFunction1, obj);
        }
    }
}
