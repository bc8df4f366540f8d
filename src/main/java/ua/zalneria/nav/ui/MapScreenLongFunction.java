/*
 * Holds a Long and an int flags value and forwards them, with an n_2 and an unboxed int, to one of
 * seven data-background capsule functions in MapScreenKt chosen by variant.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import h1.n_2;

public final class MapScreenLongFunction implements e_2 {
    public final int variant;
    /**
     * Boxed Long, so null can be stored and handed on to the target unchanged.
     */
    public final Long value;
    public final int flags;

    public MapScreenLongFunction(Long value, int flags, int variant) {
        this.variant = variant;
        this.value = value;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Cases 0–5 pick a specific capsule; 6 and any other value, such as 9, fall through to
        // showDataBackgroundCapsuleWithLong.
        switch (this.variant) {
            case 0:
                return MapScreenKt.showDataBackgroundCapsuleAlt(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            case 1:
                return MapScreenKt.showDataBackgroundCapsule(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            case 2:
                return MapScreenKt.dataBackgroundCapsuleSecond(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            case 3:
                return MapScreenKt.dataBackgroundCapsuleFirst(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            case 4:
                return MapScreenKt.showDataBackgroundCapsuleOther(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            case 5:
                return MapScreenKt.dataBackgroundCapsule(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
            default:
                return MapScreenKt.showDataBackgroundCapsuleWithLong(this.value, this.flags, (n_2) p1, ((Integer) p2).intValue());
        }
    }
}
