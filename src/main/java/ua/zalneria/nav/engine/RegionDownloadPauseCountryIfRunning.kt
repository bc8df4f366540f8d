package ua.zalneria.nav.engine

import kotlinx.coroutines.delay

/** Регіон — переважний: фонова воднонка по країні пауз-тає, доки він качає. */
private suspend fun pauseCountryIfRunning() { while (RegionDownload.installLock.isLocked) delay(200) }
