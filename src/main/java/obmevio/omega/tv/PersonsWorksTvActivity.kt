/*
 * Hosts a TV screen whose content comes entirely from the tv_activity_persons layout, and start
 * opens it. start packs the Mem item as JSON under "Item" and the craft under "Craft". It uses a
 * shared-element "hero" transition only when an image view is given.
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

class PersonsWorksTvActivity : FragmentActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.tv_activity_persons)
	}


	companion object {
		fun start(activity: Activity, item: Mem, craft: String?,
			imageView: ImageView?) {
			val intent = Intent(activity, PersonsWorksTvActivity::class.java).apply {
				putExtra("Item", item.toJson())
				// A null craft is sent as an empty string, so this extra is always present.
				putExtra("Craft", craft ?: "")
			}
			// Without an image view there is nothing to share, so the screen opens with a plain
			// start.
			if (imageView == null) activity.startActivity(intent)
			else {
				val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, "hero")
					.toBundle()
				activity.startActivity(intent, bundle)
			}
		}
	}


}
