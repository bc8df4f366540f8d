package ua.zalneria.nav.engine

import android.content.Context

/** Юзер відповів: ставимо «поки мій регіон», якщо його ще немає, а країна — з CountryDownloadWorker.
 *  Мобільний трафік для країни — лише за попередньою згодою (Settings.countryOverMobile)
 *  або за згодою в цій відповіді. */
suspend fun answerCountryOffer(
    app: Context,
    first: Region?,
    mobileAgreed: Boolean,
) {
    // Installs the region only if no pack has its id yet. A null first only queues the country.
    if (first != null && RegionDownload.packs(app).none { it.id == first.id }) {
        RegionDownload.install(app, first.files, "region", listOf(first.bbox), first.name)
    }
    // Mobile data is allowed if either the saved setting or this answer permits it.
    CountryDownloadWorker.enqueue(app, NavHub.settings.value.countryOverMobile || mobileAgreed)
}
