package ua.zalneria.nav.engine

import android.content.Context
import ua.zalneria.nav.ui.NetKind
import ua.zalneria.nav.ui.netKindNow

internal suspend fun startRegionsNow(ctx: Context, regions: List<Region>) {
    val app = ctx.applicationContext
    val primary = regions.firstOrNull() ?: return
    Navigation.setDataPromptDismissed(false)
    // Read before installing, since the install may change the queue; the finally block uses it to
    // decide whether to requeue the country download.
    val hadQueued = RegionDownload.prefs(app).contains("country_queued_mobile") ||
            RegionDownload._background.value
    val oldPacks = RegionDownload.packs(app).size
    // The country download is paused while regions are queued; the finally block requeues it even
    // when this returns early or throws.
    val pausedWorker = RegionDownload.pauseCountryIfRunning(app)
    try {
        val installedPrimary = RegionDownload.install(
            app,
            primary.files,
            "region",
            listOf(primary.bbox),
            primary.name,
        )
        // If the primary region was not installed, the optional regions are neither installed nor
        // offered.
        if (!installedPrimary) return

        val optional = regions.drop(1)
        if (optional.isEmpty()) return
        if (netKindNow(app) == NetKind.UNMETERED) {
            for (region in optional) {
                if (!RegionDownload.install(app, region.files, "region", listOf(region.bbox), region.name)) {
                    return
                }
            }
        } else {
            // On metered networks the user is asked before the remaining regions are fetched.
            RegionDownload._askMore.value = optional
        }
    } finally {
        // Requeue the country download if it is still needed, whatever happened to the regions.
        if (shouldQueueCountry(RegionDownload.packs(app).size, hadQueued)) {
            val allowMobile = countryRequeueMobile(NavHub.settings.value.countryOverMobile, pausedWorker)
            val newPacks = RegionDownload.packs(app).size
            // The last argument is true only if this call added at least one pack.
            CountryDownloadWorker.enqueue(
                app,
                allowMobile,
                newPacks > oldPacks,
            )
        }
    }
}
