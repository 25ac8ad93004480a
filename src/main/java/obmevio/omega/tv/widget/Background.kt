/*
 * Fills a Leanback fragment's window background with a remote image. onStart binds the activity's
 * BackgroundManager and measures the display. It then has Glide load the URI from
 * Person.backgroundUri() as a bitmap sized to the screen, and hands the result to the manager when
 * it arrives. onStop releases the manager and onDestroy drops the reference, so onStart must run
 * before any image can appear.
 */
package obmevio.omega.tv.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import obmevio.omega.sebebe.Person
import java.util.Timer

class Background {

    // backgroung
    private var mBackgroundManager: BackgroundManager? = null
    private var mMetrics: DisplayMetrics? = null
    private var mBackgroundTimer: Timer? = null

    fun onStart(fragment: Fragment) {

        fragment.activity?.let {
            // prepare for background
            mBackgroundManager = BackgroundManager.getInstance(it)
            // The manager is shared per activity and may not be attached twice, so attach only
            // when it is not yet bound to a window.
            if (mBackgroundManager?.isAttached == false) {
                mBackgroundManager?.attach(it.window)
            }

            // The display's pixel size becomes the Glide target size, so the background is decoded
            // at screen resolution instead of the source size.
            mMetrics = DisplayMetrics()
            val windowManager = it.windowManager
            val display = windowManager.defaultDisplay
            display.getMetrics(mMetrics)
            updateBackground(Person.backgroundUri(), fragment)
        }

    }

    fun onStop() {
        mBackgroundManager?.release()
    }

    fun onDestroy() {
        mBackgroundTimer?.cancel()
        mBackgroundManager = null
    }

    private fun updateBackground(uri: String?, fragment: Fragment) {
        // Nothing loads when the URI is null or onStart has not measured the display yet.
        if (uri != null && mMetrics != null) {
            val width = mMetrics!!.widthPixels
            val height = mMetrics!!.heightPixels

            // With the screen-sized target, centerCrop fills the whole screen without distortion;
            // a 1920x1200 image on a 1920x1080 screen keeps its scale and loses 60 px top and
            // bottom.
            val options = RequestOptions()
                    .centerCrop()

            Glide.with(fragment)
                    .asBitmap()
                    .load(uri)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap>(width, height) {
                        // Clearing does nothing, so the manager keeps showing the last bitmap it
                        // was given.
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            mBackgroundManager?.setBitmap(bitmap)
                        }
                    })
            mBackgroundTimer?.cancel()
        }
    }

    companion object {
        private const val BACKGROUND_UPDATE_DELAY = 300L
    }
}
