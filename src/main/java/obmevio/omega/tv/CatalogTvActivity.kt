/*
 * Hosts the catalog screen layout. start() opens it with the item serialized by Mem.toJson under
 * the ITEM extra and the class string under CLAZZ.
 */
package obmevio.omega.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import obmevio.omega.R
import obmevio.omega.model.Mem

class CatalogTvActivity : FragmentActivity() {
    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_catalog)
    }

    companion object {
        const val SHARED_ELEMENT_NAME = "hero"
        const val ITEM = "Item"
        const val CLAZZ = "Clazz"
        const val FREE_TO_WATCH = "free_to_watch"

        fun start(activity: Activity, item: Mem, clazz: String) {
            val intent = Intent(activity, CatalogTvActivity::class.java)
            intent.putExtra(ITEM, item.toJson())
            intent.putExtra(CLAZZ, clazz)
            activity.startActivity(intent)
        }
    }
}
