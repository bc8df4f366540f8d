/*
 * Zero-argument function bound to one NavService; kind picks which of five NavService helpers
 * invoke calls, with 4 and any larger value falling to sleepDelayMs.
 */
package ua.zalneria.nav.service;

public final class NavServiceProvider implements e7.a_2 {
    public final int kind;
    public final NavService service;

    public NavServiceProvider(NavService navService, int ordinal) {
        this.kind = ordinal;
        this.service = navService;
    }

    @Override
    public final Object invoke() {
        int ordinal = this.kind;
        NavService navService = this.service;
        switch (ordinal) {
            case 0:
                return NavService.launchRestartJob(navService);
            case 1:
                return NavService.findSensorManager(navService);
            case 2:
                return NavService.findMotionSensor(navService);
            case 3:
                // The two delay helpers return a primitive long, so the result is boxed to fit the
                // Object return type.
                return Long.valueOf(NavService.scanDelayMs(navService));
            default:
                return Long.valueOf(NavService.sleepDelayMs(navService));
        }
    }
}
