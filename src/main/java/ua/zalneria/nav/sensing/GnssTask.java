/*
 * Runnable that runs one shutdown step of a GnssSource: kind 0 calls quitAsync, and every other
 * kind value falls through to stopAsync.
 */
package ua.zalneria.nav.sensing;

public final class GnssTask implements Runnable {
    public final int kind;
    public final GnssSource source;

    public GnssTask(GnssSource gnssSource, int kind) {
        this.kind = kind;
        this.source = gnssSource;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        GnssSource gnssSource = this.source;
        switch (kind) {
            case 0: {
                GnssSource.quitAsync(gnssSource);
                return;
            }
            default: {
                GnssSource.stopAsync(gnssSource);
                return;
            }
        }
    }
}
