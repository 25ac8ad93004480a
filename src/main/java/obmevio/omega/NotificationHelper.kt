/*
 * Registers the app's notification channel under PRIMARY_CHANNEL, the id MyWorker posts to.
 */
package obmevio.omega

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    private val manager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        // Channels exist only from Android O; below that the constructor does nothing, and the
        // lazy manager is never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan1 = NotificationChannel(PRIMARY_CHANNEL,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            chan1.lightColor = Color.GREEN
            // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
            chan1.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(chan1)
        }
    }

    companion object {
        const val PRIMARY_CHANNEL = "obmevio"
    }
}
