package obmevio.omega.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import obmevio.omega.UI

/**
 * A [BroadcastReceiver] that receives boot completed intents and, on TV devices,
 * schedules channel syncing or recommendation updates
 */
class InitializeReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent?) {

    val action = intent?.action
    if (Intent.ACTION_BOOT_COMPLETED == action) {
      if (UI.isTV(ctx)) {
        // Android O and later use home-screen channels; older versions use recommendations
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          TvUtils.scheduleSyncingChannel(ctx)
        } else {
          TvUtils.scheduleRecommendationUpdate(ctx)
        }
      }
    }
  }
}
