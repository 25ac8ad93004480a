/*
 * Handles Firebase Cloud Messaging events. A new token is reported to the server and subscribed to
 * the ping and news topics. Each incoming $notifications data entry is wrapped as a one-field JSON
 * object and handed to MyWorker through a one-time WorkManager job. Notification payloads are only
 * logged.
 */
package obmevio.omega

import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        SharedConfig.sendRegistrationToServer(token, "_FIREBASE_AUTO_SINCE_"+SharedConfig.now())
        val fm = FirebaseMessaging.getInstance()
        fm.subscribeToTopic(PING)
        fm.subscribeToTopic(NEWS)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (!remoteMessage.data.isEmpty()) {
            for ((key, value) in remoteMessage.data) {
                if ("\$notifications" == key) {
                    // The value is inserted unquoted, so it must already be valid JSON. For
                    // example, the value [1,2] gives {"$notifications":[1,2]}.
                    scheduleJob("{\"" + key + "\":" + value + "}")
                }
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: " + it.body)
        }
    }

    /**
     * Schedule async work using WorkManager.
     */
    private fun scheduleJob(req: String) {
        // The request reaches MyWorker as the input string under the key req.
        val work = OneTimeWorkRequest.Builder(MyWorker::class.java)
                .setInputData(Data.Builder().putString("req", req).build())
                .build()
        WorkManager.getInstance(applicationContext).beginWith(work).enqueue()
    }

    companion object {
        private const val TAG = "MyFMService"

        private const val PING = "ping"
        private const val NEWS = "news"

        // Seeded from the clock, so a restarted process does not reuse a shown notification's id.
        internal val nextId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())
    }
}
