package ua.zalneria.nav.engine

import android.content.Context
import java.io.File
import ua.zalneria.nav.R

/**
 * Download and install the whole-country data in the foreground; a successful install
 * cancels the queued background country download.
 */
suspend fun startCountry(ctx: Context) {
    // A cached manifest is used first; if none is cached and loading gives none, nothing is
    // downloaded.
    val m = RegionDownload._manifest.value ?: RegionDownload.loadManifest()
    if (m == null) {
        RegionDownload._state.value = NavHub.str(R.string.rd_no_manifest)
        return
    }
    val app = ctx.applicationContext
    // Skip when the installed country data is already current for this manifest.
    if (RegionDownload.installedKind(app) != "region" &&
        File(Navigation.dir(app), "ua-car.graph").exists() &&
        !countryNeedsUpdate(RegionDownload.prefs(app).getString("sig_country", null), m)
    ) {
        RegionDownload._state.value = NavHub.str(R.string.rd_country_latest)
        NavHub.logEvent("дані доріг: країна цієї версії вже встановлена — не завантажуємо")
        return
    }
    // The country install takes no bounding boxes and no title, unlike a region install.
    if (RegionDownload.install(app, m.country, "country", null, null)) {
        // Only a successful install cancels the queued background download.
        CountryDownloadWorker.cancel(app)
    }
}
