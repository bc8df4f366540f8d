package ua.zalneria.nav.engine

/** Виконує [block]; прапор зайнятості скидається і при успіху, і при помилці. */
internal suspend fun RegionDownload.launchBusy(block: suspend () -> Unit) {
    try {
        block()
    } finally {
        // Also runs on cancellation, so busy never stays stuck at true.
        resetBusy()
    }
}

private fun RegionDownload.resetBusy() { _busy.value = false }
