/*
 * Shows the TV details screen from tv_activity_details. start launches it with the item serialized
 * as JSON under the Item extra, the same key UpdateRecommendationsService uses, and adds a
 * shared-element transition when an image view is given.
 */
package obmevio.omega.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity

import obmevio.omega.R
import obmevio.omega.model.Mem

class VideoDetailsActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_details)
    }

    companion object {

        fun start(activity: Activity, item: Mem, imageView: ImageView? = null) {
            val intent = Intent(activity, VideoDetailsActivity::class.java)
            intent.putExtra("Item", item.toJson())
            if (imageView == null) {
                activity.startActivity(intent)
            } else {
                // The image view animates into the details-screen view that shares the transition
                // name hero, so both sides must use that name.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    imageView,
                    "hero"
                ).toBundle()
                activity.startActivity(intent, options)
            }
        }
    }
}
