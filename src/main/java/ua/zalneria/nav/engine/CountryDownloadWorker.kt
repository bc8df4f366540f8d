/*
 * Runs the country road-data install as a foreground WorkManager job, while RegionDownload does
 * the actual downloading. doWork first tries to go foreground, then starts a side loop that
 * refreshes the notification from RegionDownload.bgState every 5 seconds, and stops that loop once
 * work() returns or throws. work() loads the manifest and skips the install if the stored install
 * already matches. Otherwise it installs and maps the outcome to success, failure or retry. The
 * companion enqueue and cancel keep the "country_queued_mobile" preference in step with the single
 * unique job named NAME.
 */
package ua.zalneria.nav.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import ua.zalneria.nav.R

/**
 * Фоновий завантажувальник даних по країні. Логіка — у [RegionDownload]
 * (тут лише WorkManager-обгортка).
 */
class CountryDownloadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Registers the "data" channel on every call, which is harmless once it exists. Low importance
     * and setOnlyAlertOnce keep the 5-second refreshes silent.
     */
    private fun foregroundInfo(text: String): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    "data", NavHub.str(R.string.rd_notif_channel),
                    NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "data")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(NavHub.str(R.string.rd_notif_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // A fixed notification id makes every refresh replace one notification instead of adding
        // new ones.
        return ForegroundInfo(7301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    override suspend fun doWork(): Result {
        try {
            // Any failure to go foreground is swallowed, and the download still runs as ordinary
            // background work.
            setForeground(foregroundInfo(NavHub.str(R.string.rd_country_name)))
        } catch (_: Throwable) {}
        // Кожні 5 с оновлюємо сповіщення поточним станом завантаження.
        val loop = CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                delay(5_000)
                val s = RegionDownload.bgState.value
                // A null state means there is nothing new to show, so the previous notification
                // text stays.
                if (s != null) try { setForeground(foregroundInfo(s)) } catch (_: Throwable) {}
            }
        }
        // The loop runs in its own scope, not as a child of doWork, so it would outlive the worker
        // without this finally.
        try { return work() } finally { loop.cancel() }
    }

    private suspend fun work(): Result {
        // With no manifest, retry hands control back to WorkManager, which waits using the
        // exponential backoff that starts at one minute, as set in enqueue.
        val m = RegionDownload.loadManifest(false) ?: return Result.retry()
        val prefs = applicationContext.getSharedPreferences("data_install", Context.MODE_PRIVATE)
        if (countryAlreadyInstalled(
                prefs.getString("kind", null),
                prefs.getString("country_data", null), m.data)) {
            NavHub.logEvent("дані доріг: країна цієї версії вже встановлена — фон не потрібен")
            // Clearing the flag when the job ends tells the next enqueue that no job is queued.
            prefs.edit().remove("country_queued_mobile").apply(); return Result.success() }
        val done = RegionDownload.installCountryInBackground(applicationContext, m)
        return when {
            done -> { prefs.edit().remove("country_queued_mobile").apply(); Result.success() }
            // failure ends WorkManager's retries for good, so the flag is cleared here as well.
            RegionDownload.giveUp -> { prefs.edit().remove("country_queued_mobile").apply(); Result.failure() }
            else -> Result.retry()
        }
    }

    companion object {
        const val NAME = "country_data"

        /**
         * Поставити в чергу. [mobile] — дозволено будь-яке з’єднання, інакше
         * лише безлімітне. Чи замінювати наявну чергу, вирішує
         * [countryEnqueueReplace] за збереженим типом мережі, [mobile] і [attempt].
         */
        fun enqueue(ctx: Context, mobile: Boolean, attempt: Int = 0) {
            // mobile=false waits for an unmetered network. Both variants also wait for enough
            // battery and storage.
            val req = OneTimeWorkRequestBuilder<CountryDownloadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (mobile) NetworkType.CONNECTED
                            else NetworkType.UNMETERED)
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build())
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            val prefs = ctx.getSharedPreferences("data_install", Context.MODE_PRIVATE)
            // Tri-state value: null means no job is recorded, otherwise it holds the network mode
            // of the queued job.
            val queuedMobile =
                if (prefs.contains("country_queued_mobile"))
                    prefs.getBoolean("country_queued_mobile", false)
                else null
            val replace = countryEnqueueReplace(queuedMobile, mobile, attempt)
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NAME,
                if (replace) ExistingWorkPolicy.REPLACE
                else ExistingWorkPolicy.KEEP, req)
            // Запам’ятати тип мережі, якщо черги ще не було або її замінили.
            if (queuedMobile != null && !replace) return
            prefs.edit().putBoolean("country_queued_mobile", mobile).apply()
        }

        /**
         * Як [enqueue], але з [unblockFailure] бере кількість спроб останньої
         * роботи в черзі (0, якщо її нема або запит не вдався).
         */
        suspend fun enqueue(ctx: Context, mobile: Boolean, unblockFailure: Boolean) {
            if (!unblockFailure) { enqueue(ctx, mobile, 0); return }
            // first() takes only the current snapshot. Any exception, a missing job or a job that
            // is not ENQUEUED all give attempt 0.
            val attempt = runCatching {
                WorkManager.getInstance(ctx)
                    .getWorkInfosForUniqueWorkFlow(NAME)
                    .first()
                    .lastOrNull { it.state == WorkInfo.State.ENQUEUED }
                    ?.runAttemptCount ?: 0
            }.getOrDefault(0)
            enqueue(ctx, mobile, attempt)
        }

        /**
         * The flag is cleared before cancelling, so a later enqueue treats the queue as empty.
         */
        fun cancel(ctx: Context) {
            ctx.getSharedPreferences("data_install", Context.MODE_PRIVATE)
                .edit().remove("country_queued_mobile").apply()
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }
    }
}
