/*
 * Keeps the Android TV home-screen preview programs of a channel in step with a list of items
 * fetched for a stored where id. scheduleSyncingProgramsForChannel registers two jobs per channel:
 * one fired by changes under the channel's provider URI, and one that runs daily. Both carry the
 * channel id and where id as extras. When a job starts, onStartJob reads those extras and runs
 * SyncProgramsTask off the main thread; the task looks for a saved subscription for the channel
 * and calls syncPrograms, which deletes the programs inserted last time and inserts new ones. The
 * inserted items, each tagged with its provider programId, are saved per channel in shared
 * preferences so the next run can find and delete them.
 */
package obmevio.omega.tv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.PersistableBundle
import android.util.Log
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import java.util.Collections
import java.util.concurrent.TimeUnit
import obmevio.omega.UI
import obmevio.omega.model.Mem
import obmevio.omega.tv.utils.SharedPreferencesHelper

/**
 * Job service to synchronize programs in background.
 */
class SyncProgramsJobService : JobService() {
    /**
     * The running task, kept so onStopJob can cancel it; the finish callback sets it back to null.
     */
    private var mSyncProgramsTask: SyncProgramsTask? = null

    /**
     * Returning true tells JobScheduler that the work goes on after this method returns, so
     * jobFinished must be called later, which the task callback does. Returning false ends the job
     * at once, as happens when either extra is missing.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i(TvUtils.TAG, "run SyncProgramsJobService, extras size ${params?.extras?.size()}")
        val channelId = getChannelId(params)
        if (channelId != -1L) {
            val whereId = getWhereId(params)
            if (whereId == "") {
                Log.i(TvUtils.TAG, "exit SyncProgramsJobService because whereId == $whereId")
                return false
            }
            // A content-triggered job fires once per schedule, so the channel job is registered
            // again here, before jobFinished; without this, later changes to the channel would not
            // start a sync.
            mSyncProgramsTask = SyncProgramsTask { needsReschedule ->
                scheduleSyncingProgramsForChannel(applicationContext, channelId, whereId)
                mSyncProgramsTask = null
                jobFinished(params, needsReschedule)
            }
                // The pair carries the channel id and where id into doInBackground.
                mSyncProgramsTask?.execute(Pair(channelId, whereId))
            return true
        } else {
            Log.i(TvUtils.TAG, "exit SyncProgramsJobService because channelId == $channelId")
            return false
        }
    }

    /**
     * cancel(true) interrupts the task, and AsyncTask then skips onPostExecute, so neither the
     * callback nor jobFinished runs for this attempt.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        mSyncProgramsTask?.cancel(true)
        // Reschedules the job if the job is stopped before it finishes.
        return true
    }

    /**
     * Falls back to -1 when the parameters, their extras or the key are missing, and onStartJob
     * treats -1 as no channel.
     */
    private fun getChannelId(jobParameters: JobParameters?): Long {
        if (jobParameters != null) {
            val channelId = jobParameters.extras?.getLong("android.media.tv.extra.CHANNEL_ID", -1L)
            return channelId ?: -1L
        }
        return -1L
    }

    /**
     * Falls back to an empty string in the same cases, which onStartJob treats as no where id.
     */
    private fun getWhereId(jobParameters: JobParameters?): String {
        if (jobParameters != null) {
            val extra = jobParameters.extras?.getString("whereId", "")
            return extra ?: ""
        }
        return ""
    }

    /**
     * Reads the channel row from the TV provider. An empty cursor does nothing, a channel that is
     * not browsable loses its cached programs, and a browsable channel gets a freshly requested
     * list.
     */
    fun syncPrograms(channelId: Long, where: String) {
        Log.d(TvUtils.TAG, "Sync programs for channel: $channelId")
        contentResolver.query(TvContractCompat.buildChannelUri(channelId), null, null, null, null)
                ?.use { cursor ->
                    Log.d(TvUtils.TAG, "contentResolver return cursor")
                    // Because use is inline, this return leaves syncPrograms entirely, and the
                    // cursor is still closed by use.
                    val context = applicationContext ?: return
                    if (cursor.moveToNext()) {
                        val channel = Channel.fromCursor(cursor)
                        if (!channel.isBrowsable) {
                            Log.d(TvUtils.TAG, "Channel is not browsable: $channelId")
                            deletePrograms(channelId, cachedPrograms(context, channelId))
                        } else {
                            Log.d(TvUtils.TAG, "Channel is browsable: $channelId")
                            val cached = cachedPrograms(context, channelId)
                            Log.d(TvUtils.TAG, "cached size: ${cached.size}")
                            // The request answers through a callback. Both branches insert new
                            // programs, and when programs were cached the old ones are first
                            // deleted by the programIds saved with them.
                            UpdateRecommendationsService.request(where) { movies ->
                                val programs =
                                    if (cached.isEmpty()) {
                                        createPrograms(channelId, movies)
                                    } else {
                                        deletePrograms(channelId, cachedPrograms(context, channelId))
                                        createPrograms(channelId, movies)
                                    }
                                // Runs after any deletePrograms call, which saves an empty list,
                                // so the newly inserted items with their programIds are what stays
                                // saved.
                                SharedPreferencesHelper.saveMovies(applicationContext, channelId, programs)
                            }
                        }
                    } else {
                        Log.d(TvUtils.TAG, "cursor.moveToNext() return false")
                    }
                }
    }

    private fun updatePrograms(channelId: Long, movies: List<Mem>, cached: List<Mem>): List<Mem> {
        Log.d(TvUtils.TAG, "updatePrograms: ${movies.size} vs  ${cached.size}")
        val updatedMovies = ArrayList<Mem>(movies.size)
        cached.forEachIndexed { index, cachedMovie ->
            val movie = movies.getOrNull(index)
            val programId = cachedMovie.asLong("programId")
            Log.d(TvUtils.TAG, "update ${cachedMovie.label()} by ${movie?.label()}")
            if (movie == null) {
                contentResolver.delete(TvContractCompat.buildPreviewProgramUri(programId), null, null)
                Log.d(TvUtils.TAG, "Deleted program: $programId")
            } else {
                contentResolver.update(TvContractCompat.buildPreviewProgramUri(programId),
                        buildProgram(channelId, movie).toContentValues(), null, null)
                Log.d(TvUtils.TAG, "Updated program: $programId")
                movie.json().put("programId", programId)
                updatedMovies.add(movie)
            }
        }
        // Movies beyond the cached ones get new programs.
        if (movies.size > cached.size) {
            updatedMovies.addAll(createPrograms(channelId, movies.subList(cached.size, movies.size)))
        }
        return updatedMovies
    }

    /**
     * Removes each item's preview program by the programId stored when it was inserted and counts
     * the rows the provider reports deleted, so three cached items give a count of up to 3. It
     * then clears the saved list for the channel. An empty list returns before anything is
     * cleared.
     */
    internal fun deletePrograms(channelId: Long, movies: List<Mem>) {
        if (movies.isNullOrEmpty()) {
            return
        }
        var count = 0
        movies.forEach {
            val programId = it.asLong("programId")
            count += contentResolver.delete(TvContractCompat.buildPreviewProgramUri(programId), null, null)
        }
        Log.d(TvUtils.TAG, "Deleted ${count} programs for channel $channelId")
        SharedPreferencesHelper.saveMovies(applicationContext, channelId, Collections.emptyList())
    }

    /**
     * Maps the item's class to the value passed to setType. The first matching class key wins, and
     * an item matching none of the three gives 0.
     */
    private fun type(mem: Mem): Int {
        if (mem.isClass("aRCfIBjVTvGU8MqqKbSshw")) {
            return 1
        } else {
            if (mem.isClass("RjutpCrFSYaYnPXBr-8afg")) {
                return 2
            } else {
                return if (mem.isClass("mn4ZVTgjSZ-RKFXv2RfJkg")) {
                    3
                } else {
                    0
                }
            }
        }
    }

    internal fun cachedPrograms(context: Context, channelId: Long): List<Mem> {
        return SharedPreferencesHelper.readMovies(context, channelId)
    }

    /**
     * Inserts one preview program per item that has a visual. It returns only the items whose
     * insert gave back a URI, each with the new provider id written into its JSON as programId.
     * For example, five items with one lacking a visual yield at most four.
     */
    internal fun createPrograms(channelId: Long, movies: List<Mem>): List<Mem> {
        Log.d(TvUtils.TAG, "createPrograms: ${movies.size}")
        val newMovies = ArrayList<Mem>(movies.size)
        for (movie in movies) {
            if (movie.haveVisual()) {
                val program = buildProgram(channelId, movie)
                val programUri = contentResolver
                        .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues())
                if (programUri != null) {
                    val programId = ContentUris.parseId(programUri)
                    // Storing the id on the item is what lets deletePrograms remove this program
                    // on a later sync.
                    movie.json().put("programId", programId)
                    Log.d(TvUtils.TAG, "Inserted new program: $programId $movie")
                    newMovies.add(movie);
                }
            }
        }
        return newMovies
    }

    /**
     * Builds the provider row for one item: the title from its label, the description from
     * reason_label or empty, the poster from its visual, and an intent URI that
     * AppLinkActivity.buildPlaybackUri builds from the channel id and item id.
     */
    private fun buildProgram(channelId: Long, mem: Mem): PreviewProgram {
        return PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(type(mem))
                .setTitle(mem.label())
                .setDescription(mem.string("reason_label", ""))
                .setPosterArtUri(Uri.parse(mem.visual()))
                .setPosterArtAspectRatio(5)
                .setIntentUri(AppLinkActivity.buildPlaybackUri(channelId, mem.id()))
                .build()
    }

    companion object {
        private const val CHANNEL_JOB_ID_OFFSET = 1000
        private const val CHANNEL_PERIODIC_JOB_ID_OFFSET = 2000

        /**
         * Does nothing unless UI.isTV reports a TV device. Each call first makes sure the daily
         * job exists, then replaces the channel's trigger job by cancelling and scheduling under
         * the same id. Zero content delays let a change under the channel URI or any of its
         * descendants start a sync promptly.
         */
        fun scheduleSyncingProgramsForChannel(context: Context, channelId: Long, whereId: String) {
            if(!UI.isTV(context)) return;
            Log.d(TvUtils.TAG, "schedule syncing programs for channel $channelId and $whereId")
            // Schedule periodic job.
            schedulePeriodicSyncingProgramsForChannel(context, channelId, whereId)
            // Schedules the sync programs job.
            val componentName = ComponentName(context, SyncProgramsJobService::class.java)
            val jobId = getJobIdForChannelId(channelId)
            val builder = JobInfo.Builder(jobId, componentName)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            builder.addTriggerContentUri(JobInfo.TriggerContentUri(
                    TvContractCompat.buildChannelUri(channelId), JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            // Set latency near zero.
            builder.setTriggerContentMaxDelay(0)
            builder.setTriggerContentUpdateDelay(0)
            // These extras are what getChannelId and getWhereId read back when the job starts.
            val extras = PersistableBundle()
            extras.putLong("android.media.tv.extra.CHANNEL_ID", channelId)
            extras.putString("whereId", whereId)
            builder.setExtras(extras)
            Log.d(TvUtils.TAG, "setExtras size $channelId ${extras.size()}")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
            scheduler?.cancel(jobId)
            scheduler?.schedule(builder.build())?.let { result ->
                Log.d(TvUtils.TAG, "Job scheduled for channel $channelId $result")
            }
        }

        /**
         * Schedules a daily job with the same extras only when none is pending under its id, so
         * repeated calls keep the existing period instead of restarting it.
         */
        private fun schedulePeriodicSyncingProgramsForChannel(
                context: Context, channelId: Long, whereId: String) {
            val componentName = ComponentName(context, SyncProgramsJobService::class.java)
            val jobId = getPeriodicJobIdForChannelId(channelId)
            val builder = JobInfo.Builder(jobId, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
            val extras = PersistableBundle()
            extras.putLong("android.media.tv.extra.CHANNEL_ID", channelId)
            extras.putString("whereId", whereId)
            builder.setExtras(extras)
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
            if (scheduler?.getPendingJob(jobId) == null) {
                scheduler?.cancel(jobId)
                Log.d(TvUtils.TAG, "Job scheduled ${scheduler?.schedule(builder.build())}")
            }
        }

        /**
         * Job ids are the channel id plus an offset. Channel 5 gets 1005 here and 2005 for its
         * periodic job, so the two jobs of one channel never share an id.
         */
        private fun getJobIdForChannelId(channelId: Long): Int {
            return channelId.toInt() + CHANNEL_JOB_ID_OFFSET
        }

        private fun getPeriodicJobIdForChannelId(channelId: Long): Int {
            return channelId.toInt() + CHANNEL_PERIODIC_JOB_ID_OFFSET
        }
    }

    /**
     * Runs the sync on an AsyncTask worker thread and hands the outcome to onFinish on the main
     * thread. The flag given to onFinish is the negation of doInBackground's result.
     */
    inner class SyncProgramsTask(private val onFinish: (needsReschedule: Boolean) -> Unit) : AsyncTask<Pair<Long, String>, Void, Boolean>() {
        /**
         * Syncs each channel that has a saved subscription and skips the rest. Both return paths
         * give true, so onFinish is called with false.
         */
        override fun doInBackground(vararg params: Pair<Long, String>): Boolean {
            Log.i(TvUtils.TAG, "SyncProgramsTask ${params.size} ${params.last()} $applicationContext")
            applicationContext?.let { context ->
                for(param in params) {
                    val channelId = param.first
                    val sub = findSubscriptionByChannelId(context, channelId)
                    Log.i(TvUtils.TAG, "prepare to sync programs for $channelId $sub")
                    if (sub != null) {
                        syncPrograms(channelId, param.second)
                    }
                }
                return true
            }
            return true
        }

        /**
         * Scans the saved subscriptions in order and returns the first whose channelId equals the
         * given one, or null if none does.
         */
        private fun findSubscriptionByChannelId(context: Context, channelId: Long): Mem? {
            val subscriptions = SharedPreferencesHelper.readSubscriptions(context)
            for (sub in subscriptions) {
                if (sub.asLong("channelId") == channelId) {
                    return sub
                }
            }
            return null;
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // A null result is read as false, which would pass true to onFinish.
            onFinish(!(result ?: false))
        }
    }
}
