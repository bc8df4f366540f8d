package ua.zalneria.nav.engine

import android.content.Context

/** Resume the download described by [r]; a region resume may queue the country download afterwards. */
internal suspend fun resumeStarted(
    ctx: Context,
    r: RegionDownload.Request,
) {
    val app = ctx.applicationContext
    // Non-region kinds install directly and never pause, requeue or cancel the country download.
    if (r.kind != "region") {
        RegionDownload.install(app, r.files, r.kind, r.bboxes, r.title)
        return
    }
    // Decide before the region install whether the country download should be queued.
    val hadQueued =
        RegionDownload.prefs(app).contains("country_queued_mobile") ||
            RegionDownload._background.value
    // Checked before the install; wasPaused is later passed to countryRequeueMobile when the
    // country download is requeued.
    val wasPaused = RegionDownload.pauseCountryIfRunning(app)
    var ok = false
    try {
        // If install throws, ok stays false, so the requeue in finally is told the region install
        // failed.
        ok = RegionDownload.install(app, r.files, r.kind, r.bboxes, r.title)
    } finally {
        // A region install that throws must still queue the country download.
        if (shouldQueueCountry(RegionDownload.packs(app).size, hadQueued)) {
            CountryDownloadWorker.enqueue(
                app,
                countryRequeueMobile(NavHub.settings.value.countryOverMobile, wasPaused),
                ok,
            )
        }
    }
}
