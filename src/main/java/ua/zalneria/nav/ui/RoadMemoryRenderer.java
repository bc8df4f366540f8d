/*
 * A three-argument invoke that passes a stored RoadMemory and the call's arguments to
 * roadMemoryContent when variant is 0, and to roadMemoryRow otherwise.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.core.route.RoadMemory;

public final class RoadMemoryRenderer implements e7.f_2 {
    public final int variant;
    public final RoadMemory memory;

    public RoadMemoryRenderer(RoadMemory roadMemory, int variant) {
        this.variant = variant;
        this.memory = roadMemory;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        if (this.variant == 0) {
            return NavDataSectionKt.roadMemoryContent(this.memory, (h0.y_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
        }
        // This branch needs obj to be an h0.l1_2, while the variant 0 branch needs an h0.y_2.
        return NavDataSectionKt.roadMemoryRow(this.memory, (h0.l1_2) obj, (h1.n_2) obj2, ((Integer) obj3).intValue());
    }
}
