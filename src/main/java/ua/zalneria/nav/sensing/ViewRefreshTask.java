/*
 * Runnable with two jobs picked by kind: 0 clears the fused position in NetworkSource, and any
 * other value visits every view held in v_2.T0 while holding that object's lock.
 */
package ua.zalneria.nav.sensing;

import android.os.Build;

import x.b0_2;

import x2.i0_2;
import x2.k_2;
import x2.v_2;

public final class ViewRefreshTask implements Runnable {
    public final int kind;

    public ViewRefreshTask(int ordinal) {
        this.kind = ordinal;
    }

    @Override
    public final void run() {
        int ordinal = this.kind;
        switch (ordinal) {
            case 0:
                NetworkSource.clearFusedPosition();
                return;

            default:
                // ordinal is reused as the loop index, so it must be reset to 0 here; only the
                // first b slots of the array a are read.
                ordinal = 0;
                b0_2 registry = v_2.T0;
                synchronized (registry) {
                    // Below API 30 each view's showLayoutBounds is refreshed from i0_2.m() and a
                    // k_2 task is posted only to views whose value changed; from API 30 a
                    // different k_2 task is posted to every view.
                    if (Build.VERSION.SDK_INT < 30) {
                        Object[] items = registry.a;
                        int size = registry.b;
                        while (ordinal < size) {
                            v_2 view = (v_2) items[ordinal];
                            boolean showLayoutBounds = view.getShowLayoutBounds();
                            view.setShowLayoutBounds(i0_2.m());
                            if (showLayoutBounds != view.getShowLayoutBounds()) {
                                view.post(new k_2(view, 2));
                            }
                            ordinal++;
                        }
                    } else {
                        Object[] items = registry.a;
                        int size = registry.b;
                        while (ordinal < size) {
                            v_2 view = (v_2) items[ordinal];
                            view.post(new k_2(view, 3));
                            ordinal++;
                        }
                    }
                }
                return;
        }
    }
}
