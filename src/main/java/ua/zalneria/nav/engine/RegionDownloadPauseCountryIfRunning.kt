package ua.zalneria.nav.engine

import kotlinx.coroutines.delay

/** Регіон — переважний: фонова воднонка по країні пауз-тає, доки він качає. */
internal suspend fun pauseCountryIfRunning() { while (RegionDownload.installLock.isLocked) delay(200) }
