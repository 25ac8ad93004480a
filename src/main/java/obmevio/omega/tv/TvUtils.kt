/*
 * Schedules refreshes of TV home-screen content. On API 26 and later a JobScheduler job runs
 * SyncChannelJobService. On older TV devices UpdateRecommendationsService is started directly or
 * by a repeating alarm. Every entry point takes a nullable Context and does nothing when it is
 * null, and a top-level helper redraws a single row in a leanback adapter.
 */
package obmevio.omega.tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.leanback.widget.ArrayObjectAdapter
import obmevio.omega.UI

class TvUtils {
    companion object {
        /**
         * Shared log tag, also used by UpdateRecommendationsService.
         */
        const val TAG = "RecommendationsService"

        /**
         * Passed as an absolute elapsed-realtime trigger time (5000 ms since boot), so on a device
         * that has run longer the first alarm is due at once.
         */
        private const val INITIAL_DELAY: Long = 5000

        fun updateRecommendations(context: Context?) {
            // Non-TV devices and a null context do nothing.
            if (context != null && UI.isTV(context)) {
                if (Build.VERSION.SDK_INT >= 26) {
                    scheduleSyncingChannel(context)
                } else {
                    context.startService(Intent(context, UpdateRecommendationsService::class.java))
                }
            }
        }

        fun scheduleSyncingChannel(context: Context?) {
            context?.apply {
                val componentName = ComponentName(this, SyncChannelJobService::class.java)
                // The job id is fixed at 1, so scheduling again replaces the pending job rather
                // than adding a second one.
                val builder = JobInfo.Builder(1, componentName)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                Log.d(TAG, "Scheduled channel creation.")
                jobScheduler.schedule(builder.build())
            }
        }

        fun scheduleRecommendationUpdate(context: Context?) {
            context?.apply {
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Inexact half-hour repeats let the system batch wakeups, and
                // ELAPSED_REALTIME_WAKEUP wakes the device to start the service.
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    INITIAL_DELAY,
                    AlarmManager.INTERVAL_HALF_HOUR,
                    PendingIntent.getService(
                        this,
                        0,
                        Intent(
                            this,
                            UpdateRecommendationsService::class.java
                        ),
                        0
                    )
                )
            }
        }
    }
}

/**
 * Redraws the row (e.g. the details overview row after its item or actions changed); a row not in
 * the adapter changes nothing.
 */
fun refresh(adapter: ArrayObjectAdapter, row: Any?) {
    val index = adapter.indexOf(row)
    if (index >= 0) adapter.notifyArrayItemRangeChanged(index, 1)
}
