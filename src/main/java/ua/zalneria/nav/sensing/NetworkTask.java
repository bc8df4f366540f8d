/*
 * Runnable that runs one NetworkSource step picked by kind: 0 calls quitThread, 1 calls stopAsync,
 * and any other value calls onProbeTimeout.
 */
package ua.zalneria.nav.sensing;

public final class NetworkTask implements Runnable {
    public final int kind;
    public final NetworkSource source;

    public NetworkTask(NetworkSource networkSource, int kind) {
        this.kind = kind;
        this.source = networkSource;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        NetworkSource networkSource = this.source;
        switch (kind) {
            case 0: {
                NetworkSource.quitThread(networkSource);
                return;
            }
            case 1: {
                NetworkSource.stopAsync(networkSource);
                return;
            }
            // Catch-all branch, so kinds 2 and up all trigger the probe-timeout handler.
            default: {
                NetworkSource.onProbeTimeout(networkSource);
            }
        }
    }
}
