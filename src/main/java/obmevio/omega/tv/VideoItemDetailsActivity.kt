/*
 * Shows the details screen for a video item. start() places the Mem in the intent as its JSON form
 * under "Item" and launches this activity, whose onCreate only inflates its layout.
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

class VideoItemDetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_details_video_item)
    }

    companion object {
        fun start(
            activity: Activity,
            item: Mem,
            imageView: ImageView? = null
        ) {
            val intent = Intent(activity, VideoItemDetailsActivity::class.java)
            intent.putExtra("Item", item.toJson())
            if (imageView == null) {
                activity.startActivity(intent)
            } else {
                activity.startActivity(
                    intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        imageView,
                        "hero"
                    ).toBundle()
                )
            }
        }
    }
}
