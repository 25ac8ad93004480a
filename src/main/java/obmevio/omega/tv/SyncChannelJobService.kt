/*
 * Keeps a set of preview channels in the Android TV provider and starts program syncing for each
 * of them, run as a scheduled job. The job hands the work to an AsyncTask, which reads the saved
 * subscriptions, counts the provider's channels and decides whether to rebuild the defaults.
 * Rebuilding deletes the saved channels, creates or reuses three named channels and saves their
 * ids with their whereId keys. Each channel kept in the end gets its own program sync scheduled
 * through SyncProgramsJobService.
 */
package obmevio.omega.tv

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.VectorDrawable
import android.os.AsyncTask
import android.util.Log
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.TvContractCompat
import obmevio.omega.R
import obmevio.omega.UI
import obmevio.omega.model.Mem
import obmevio.omega.tv.utils.SharedPreferencesHelper

class SyncChannelJobService : JobService() {
    /**
     * Held so that onStopJob can cancel the running task.
     */
    private var mSyncChannelTask: SyncChannelTask? = null

    /**
     * Returning true tells the scheduler the work goes on in the background, so jobFinished must
     * be called later, which onFinish does.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        mSyncChannelTask = SyncChannelTask().also {
            it.onFinish = { failed ->
                jobFinished(params, failed)
            }
            it.execute()
        }
        return true
    }

    /**
     * Returning true asks the scheduler to reschedule the job after the cancel.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        mSyncChannelTask?.cancel(true)
        return true
    }

    /**
     * Inner class, so doInBackground can use the service's applicationContext.
     */
    inner class SyncChannelTask : AsyncTask<Void, Void, Boolean>() {
        /**
         * Set by onStartJob before execute and called on the main thread from onPostExecute.
         */
        var onFinish: ((failed: Boolean) -> Unit)? = null

        override fun doInBackground(vararg params: Void?): Boolean {
            applicationContext
                ?.let {
                    // Off a TV device the task returns at once and touches no channels.
                    if (!UI.isTV(it)) {
                        return true
                    }

                    var subscriptions: List<Mem> = SharedPreferencesHelper.readSubscriptions(it)
                    // A saved list of exactly one entry is not kept: its channel is deleted from
                    // the provider and the list is emptied, which forces the rebuild below.
                    if (subscriptions.size == 1) {
                        subscriptions.forEach { mem ->
                            it.contentResolver.delete(TvContractCompat.buildChannelUri(mem.asLong("channelId")), null, null)
                        }
                        subscriptions = emptyList()
                    }

                    // Counts every row the app can see in the Channels table, whatever its
                    // browsable state.
                    val count = numberOfChannels(it)
                    Log.d(TvUtils.TAG, "Number of channels in TVProvider: ${count}")

                    // The saved set is kept only when the provider holds exactly three channels
                    // and the list is not empty; for example, a count of 2 with three saved
                    // entries deletes those three and creates new ones.
                    if (count != 3 || subscriptions.isEmpty()) {

                        subscriptions.forEach { mem ->
                            it.contentResolver.delete(TvContractCompat.buildChannelUri(mem.asLong("channelId")), null, null)
                        }

                        // listOfNotNull drops any channel whose insert failed, so fewer than three
                        // entries can be saved.
                        subscriptions = listOfNotNull(
                            channel(it, "VhYWi9DeSfqrequVD0PmIQ", R.string.main_events_movies),
                            channel(it, "cCTnRJQXRbqSLjtLEClKqA", R.string.main_events_new_serials),
                            channel(it, "LF2yP9e-QOCeUPZhG7UG4Q", R.string.main_events_new_seasons)
                        )
                        SharedPreferencesHelper.saveSubscriptions(it, subscriptions)

                    } else {
                        Log.d(TvUtils.TAG, "Already loaded default channels into the provider $subscriptions")
                    }

                    // Runs for both the rebuilt and the kept lists, so every job run schedules
                    // program syncing again.
                    subscriptions.forEach { mem ->
                        SyncProgramsJobService.scheduleSyncingProgramsForChannel(
                            it,
                            mem.asLong("channelId"),
                            mem.string("whereId", "")
                        )
                    }
                }
            // Every path ends by returning true, so onPostExecute always receives true.
            return true
        }

        private fun channel(context: Context, whereId: String, label: Int): Mem? {
            val name = context.getString(label)
            val appLinkIntentUri = AppLinkActivity.buildBrowseUri("events")
            val subscription = Subscription(name, "", appLinkIntentUri, R.drawable.tv_logo)
            // Either an existing id, when a channel with that display name is already present, or
            // a new row's id.
            val channelId = createChannel(context, subscription)
            if (channelId != null) {
                TvContractCompat.requestChannelBrowsable(context, channelId)
                // The Mem stores the provider id under "channelId" and the key under "whereId",
                // which the scheduling loop reads back.
                return Mem.of(whereId).also { mem ->
                    mem.json().put("channelId", channelId).put("whereId", whereId)
                }
            }
            return null
        }

        /**
         * A null cursor is counted as 0 channels; use closes the cursor after reading the count.
         */
        private fun numberOfChannels(context: Context): Int =
            context.contentResolver.query(
                TvContractCompat.Channels.CONTENT_URI,
                PROJECTION,
                null,
                null,
                null
            )?.use {
                it.count
            }
                ?: 0

        override fun onPostExecute(failed: Boolean?) {
            super.onPostExecute(failed)
            // The result is negated before it reaches jobFinished: true from doInBackground
            // becomes false, so the job is not rescheduled.
            onFinish?.invoke(!(failed ?: false))
        }

        /** Projection array of the Channels table columns we care about.  */
        private val PROJECTION = arrayOf(
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
            TvContractCompat.Channels.COLUMN_BROWSABLE
        )

    }

    companion object {
        /**
         * Creates a channel in the TV Provider. If a channel with the same name exists, returns its id instead.
         */
        private fun createChannel(context: Context, subscription: Subscription): Long? {
            val existingId = context.contentResolver.query(
                    TvContractCompat.Channels.CONTENT_URI,
                    arrayOf(
                            TvContractCompat.Channels._ID,
                            TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
                            TvContractCompat.Channels.COLUMN_BROWSABLE
                    ), null, null, null
            )?.use {
                // Display name is the only thing compared; the first match wins, and the return
                // leaves the function from inside the inlined use, which still closes the cursor.
                if (it.moveToFirst()) {
                    do {
                        val channel = Channel.fromCursor(it)
                        if (subscription.name == channel.displayName) {
                            Log.d(TvUtils.TAG, "Channel already exists: ${channel.id}")
                            return channel.id
                        }
                    } while (it.moveToNext())
                }
                null
            }

            if (existingId != null) {
                return existingId
            }

            // Type preview marks it as a launcher channel, and the app link URI is what opens the
            // app from it.
            val channelBuilder = Channel.Builder()
                    .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                    .setDisplayName(subscription.name)
                    .setDescription(subscription.description)
                    .setAppLinkIntentUri(subscription.appLinkIntentUri)
            Log.d(TvUtils.TAG, "Creating channel: ${subscription.name}")

            val resultUri = context.contentResolver.insert(
                    TvContractCompat.Channels.CONTENT_URI,
                    channelBuilder.build().toContentValues())
            // The new id is the last path segment of the returned URI, parsed by ContentUris.
            if (resultUri != null) {
                Log.d(TvUtils.TAG, "channel insert at $resultUri")
                val id = ContentUris.parseId(resultUri)
                Log.d(TvUtils.TAG, "channel id $id")
                // The logo is stored only for newly inserted channels, never for reused ones.
                val channelLogoBitmap = convertToBitmap(context, subscription.channelLogo)
                ChannelLogoUtils.storeChannelLogo(context, id, channelLogoBitmap)
                return id
            }
            return null
        }


        /**
         * VectorDrawables cannot be decoded by BitmapFactory, so they are drawn onto a bitmap
         * instead.
         */
        private fun convertToBitmap(context: Context, imageResId: Int): Bitmap {
            val drawable = context.getDrawable(imageResId)
            if (drawable is VectorDrawable) {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // Bounds match the bitmap's intrinsic size, so the vector fills the whole canvas.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                // Raster resources are decoded directly at the density chosen by BitmapFactory.
                return BitmapFactory.decodeResource(context.resources, imageResId)
            }
        }
    }
}
