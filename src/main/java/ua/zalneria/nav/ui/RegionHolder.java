/*
 * Holds a single e1_2 state in a final field and adds no behaviour.
 */
package ua.zalneria.nav.ui;

import h1.e1_2;

public final class RegionHolder {
    public final e1_2 state;

    public RegionHolder(e1_2 state) {
        this.state = state;
    }
}
