/*
 * Turns a serialized request passed as WorkManager input into a posted notification. doWork hands
 * the "req" string to processNotification, which runs it through Function.call(...).httpNoCache
 * with two callbacks. The first callback sorts the returned nodes into a pool of Mem entries keyed
 * by id, plus one message node. The second resolves the message's "object", "perception_by" and
 * "identify" references against that pool. show then builds custom RemoteViews, posts the
 * notification and lets Glide fill in the icons under the same notification id.
 */
package obmevio.omega

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.NotificationTarget
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import java.io.IOException
import java.util.HashMap

import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.Holder

class MyWorker(appContext: Context, private val workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    @SuppressLint("LogNotTimber")
    override fun doWork(): Result {
        val req = workerParams.inputData.getString("req")
        // A missing "req" key fails, and so does an IOException from processNotification. A
        // request that Json.unserialize rejects returns quietly and still counts as success.
        if (req != null) {
            try {
                processNotification(req)
            } catch (e: IOException) {
                return Result.failure(Data.EMPTY)
            }
        } else {
            return Result.failure(Data.EMPTY)
        }
        return Result.success()
    }

    @SuppressLint("LogNotTimber")
    private fun processNotification(req: String) {
        val call = Json.unserialize(req) ?: return

        // Taken from the shared counter before the request, so each run owns a distinct
        // notification id, which show also uses as the PendingIntent request code.
        val id = MyFirebaseMessagingService.nextId.incrementAndGet()
        val pool = HashMap<String, Mem>()
        val holder = Holder.create<JsonNode>()
        // Mem nodes go into the pool, the message node itself is kept in the holder
        Function.call(call as ObjectNode).httpNoCache(this, Processor { node: JsonNode ->
            if (node.has("p")) {
                // Nodes carrying "p" become Mem entries; a later node with the same id replaces
                // the earlier one.
                val mem = Mem.of(node)
                pool[mem.id()] = mem
            } else if (node.has("object")) {
                holder.obj(node)
            }
            null
        }, Consumer { _ ->
            val msg = holder.obj() ?: run {
                Log.d(TAG, "no JsonNode")
                return@Consumer
            }
            val obj = msg.path("object").asText()
            val objMem = pool[obj] ?: run {
                Log.d(TAG, "no object at pool '$obj'")
                return@Consumer
            }
            // Missing or unknown ids yield null here, and show treats null as absent: with no
            // perceiver it uses the app name and the plain layout.
            val by: Mem? = pool[msg.path("perception_by").asText()]
            var how: Mem? = pool[msg.path("identify").asText()]
            val verb = msg.path("suffix").asText("")
            // asLong gives 0 when the field is missing, and show replaces 0 with the current time.
            val ts = msg.path("timestamp").asLong()
            show(ts, obj, objMem, how, verb, by, id)
        }, Consumer { exception: IOException ->
            Log.d(TAG, exception.message, exception)
        })
    }

    @SuppressLint("LogNotTimber")
    private fun show(ts: Long, objId: String, obj: Mem, what: Mem?, suffix: String, perceptionBy: Mem?,
                     notificationID: Int) {
        val context = applicationContext
        // True only when a perceiver exists and reports a visual; it picks the layout with a
        // right-hand icon.
        val visual = perceptionBy?.haveVisual() ?: false
        // Example: what labelled "Rain" with suffix "falls" and no perceiver gives "Rain falls";
        // with a perceiver the suffix is dropped and the headline reads "Rain".
        val contentSubstance = (what?.label() ?: "") +
                if (perceptionBy == null && suffix.isNotEmpty()) " $suffix" else ""
        val contentText = obj.label()
        val notifyIntent = Intent(context, StartupActivity::class.java).putExtra("arg_memid", objId)
        // Using the notification id as the request code keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another notification's "arg_memid" extra.
        val pendingNotifyIntent = PendingIntent.getActivity(context, notificationID, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val remoteViews = if (visual) RemoteViews(context.packageName,
                R.layout.notification_perception) else RemoteViews(context.packageName,
                R.layout.notification)
        if (perceptionBy == null) {
            remoteViews.setTextViewText(R.id.notification_app, context.getString(R.string.app_name))
        } else {
            remoteViews.setTextViewText(R.id.notification_app, perceptionBy.label())
        }
        remoteViews.setTextViewText(R.id.notification_headline, contentSubstance)
        remoteViews.setTextViewText(R.id.notification_short_message, contentText)
        if (ts>0)remoteViews.setLong(R.id.notification_when, "setTime", ts)
        else remoteViews.setLong(R.id.notification_when, "setTime", System.currentTimeMillis())
        val notification = NotificationCompat.Builder(context, NotificationHelper.PRIMARY_CHANNEL)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(contentSubstance)
                .setContentText(contentText)
                .setCustomContentView(remoteViews)
                .setContentIntent(pendingNotifyIntent)
                .setPriority(5)
                .setCustomBigContentView(remoteViews)
                .build()
        // Glide loads the bitmap asynchronously and then reposts the notification under the same
        // id with the icon set, so the notify below may first show it without images.
        val notificationIconTarget = NotificationTarget(
                context, R.id.notification_icon, remoteViews, notification, notificationID)
        Glide.with(context.applicationContext).asBitmap().load(obj.visual()).into(notificationIconTarget)
        // visual already implies a perceiver, but the explicit null check lets Kotlin smart-cast
        // perceptionBy for the visual() call.
        if (perceptionBy!=null && visual){
            val notificationIconTargetR = NotificationTarget(
                    context, R.id.notification_icon_right, remoteViews, notification, notificationID)
            Glide.with(context.applicationContext).asBitmap().load(perceptionBy.visual()).into(notificationIconTargetR)
        }
        // If the manager is null, posting is skipped without any log.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(notificationID, notification)
        Log.d(TAG, "FCM notification")
    }

    val TAG = "MyWorker"

}
