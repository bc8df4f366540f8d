/*
 * One class serves as many one-argument callbacks, chosen by the kind fixed at construction: kinds
 * 0 to 8 forward the argument to a static body in SearchIndex or a DAO class, 9 broadcasts it to
 * registered observers, 10 to 12 do nothing, and 13 and the fallback convert between PackedPoint
 * and Vector2D.
 */
package ua.zalneria.core.search;

import app.animation.Vector2D;

import storage.DbHandle;

import java.util.Collection;
import java.util.List;

import events.EventPayload;

import base.VoidResult;

import functions.IsBuiltinCheck;

import geometry.PackedPoint;

import ua.zalneria.nav.data.EmitterDao_Impl;
import ua.zalneria.nav.data.EventDao_Impl;
import ua.zalneria.nav.data.TowerDao_Impl;

import observers.ObservedItem;
import observers.ObserverRegistry;

import vectors.VectorConstants;

/** One-argument callback that dispatches on {@link #kind}: DAO lambda bodies, observer broadcast,
 *  no-ops and conversions between packed points and vectors. */
public final class MultiDispatchFunction implements IsBuiltinCheck {

    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        // Each case casts obj to the type its target expects, so a wrong argument type throws
        // ClassCastException at call time.
        switch (this.kind) {
            case 0:
                return SearchIndex.byPosition((Integer) obj);
            case 1:
                return EmitterDao_Impl.labelFn((DbHandle) obj);
            case 2:
                return EmitterDao_Impl.forceDeleteQuery((DbHandle) obj);
            case 3:
                return EmitterDao_Impl.queryAddressLabel((DbHandle) obj);
            case 4:
                return EmitterDao_Impl.triggerTuple((DbHandle) obj);
            case 5:
                return EmitterDao_Impl.filterError((DbHandle) obj);
            case 6:
                return EventDao_Impl.runQuery((DbHandle) obj);
            case 7:
                return EventDao_Impl.forceDeleteQuery((DbHandle) obj);
            case 8:
                return TowerDao_Impl.insertTuple((DbHandle) obj);
            case 9:
                // Pass the value to every registered observer while holding the registry lock.
                synchronized (ObserverRegistry.lock) {
                    Object observers = ObserverRegistry.observers;
                    // The size is read once and observers run in list order; code synchronizing on
                    // the same lock cannot resize the list meanwhile.
                    int size = ((Collection) observers).size();
                    for (int index = 0; index < size; index++) {
                        ((IsBuiltinCheck) ((List) observers).get(index)).invoke(obj);
                    }
                }
                return VoidResult.INSTANCE;
            // Kinds 10 to 12 only cast the argument and return VoidResult.INSTANCE, so they are
            // no-ops that still reject a wrong argument type.
            case 10: {
                ObservedItem item = (ObservedItem) obj;
                MultiDispatchFunction emptyCallback = ObserverRegistry.emptyCallback;
                return VoidResult.INSTANCE;
            }
            case 11: {
                List list = (List) obj;
                return VoidResult.INSTANCE;
            }
            case 12: {
                EventPayload payload = (EventPayload) obj;
                return VoidResult.INSTANCE;
            }
            case 13: {
                PackedPoint point = (PackedPoint) obj;
                // The high 32 bits hold the raw float bits of the first component and the low 32
                // bits those of the second.
                long packed = point.packed;
                // Both halves NaN (either sign) marks an unspecified point.
                return (packed & 9223372034707292159L) == 9205357640488583168L ? VectorConstants.UNSPECIFIED : new Vector2D(Float.intBitsToFloat((int) (packed >> 32)), Float.intBitsToFloat((int) (point.packed & 4294967295L)));
            }
        }
        // Reached for any kind outside 0 to 13: packs v1's raw bits high and v2's low, the inverse
        // of kind 13; the mask stops a negative int from sign-extending over v1.
        return new PackedPoint(Float.floatToRawIntBits(((Vector2D) obj).v2) & 4294967295L | (long) Float.floatToRawIntBits(((Vector2D) obj).v1) << 32);
    }

    public MultiDispatchFunction(int kind) {
        this.kind = kind;
    }
}
