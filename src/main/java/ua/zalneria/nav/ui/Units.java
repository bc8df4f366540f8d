/*
 * Singleton giving unit labels for degrees per second, kilometres, km/h, metres and t: each getter
 * asks NavHub for the localized string on every call and falls back to a fixed text if that lookup
 * throws.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.R;
import ua.zalneria.nav.engine.NavHub;

public final class Units {
    public final static int $stable = 0;
    public final static Units INSTANCE;

    static {
        INSTANCE = new Units();
    }

    private Units() {
    }

    private final String localizedOr(int resId, String string) {
        Object res;
        // Catches Throwable, not just Exception, so even an Error from str yields the fallback.
        try {
            res = NavHub.INSTANCE.str(resId);
        } catch (Throwable unused) {
            res = string;
        }
        return (String) res;
    }

    public final String getDegS() {
        return this.localizedOr(R.string.u_deg_s, "°/s");
    }

    public final String getKm() {
        return this.localizedOr(R.string.u_km, "km");
    }

    public final String getKmh() {
        return this.localizedOr(R.string.u_kmh, "km/h");
    }

    public final String getM() {
        return this.localizedOr(R.string.u_m, "m");
    }

    public final String getT() {
        return this.localizedOr(R.string.u_t, "t");
    }
}
