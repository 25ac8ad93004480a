/*
 * Shows cards for items that have a label or a visual, and on a click either hands the chosen item
 * back to the calling activity or opens the profile or details screen. Share mode is read once in
 * onCreate from the host activity's intent, and onItemClick branches on it.
 */
package obmevio.omega.pages

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import obmevio.omega.ProfileActivity
import obmevio.omega.R
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.pages.details.DetailsActivity
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers

class FacesFragment : CardsFragment() {

    /**
     * Stays false when there is no activity or the "arg_share_mode" extra is absent.
     */
    private var isShareMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isShareMode = activity?.intent?.getBooleanExtra("arg_share_mode", false) ?: false

        Log.d("CardsFragment", "isShareMode: $isShareMode")
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val json = mem.json()
        // An entry is either an item itself (isItem true) or a reference resolved through "ref" in
        // the pool; references that do not resolve are dropped.
        val item = if (json.path("isItem").asBoolean(false)) mem else pool[json.path("ref").asText("")]
        if (item != null) {
            val copy = Mem.copy(item.json())
            // Items with neither a label nor a visual are not shown.
            if (copy.haveLabel() || copy.haveVisual())
                list.add(copy)
        }
    }

    override fun onItemClick(view: View, mem: Mem) {
        if (isShareMode) {
            val intent = Intent()
            // The item is serialized into "arg_mem", and the activity finishes with RESULT_OK so
            // the caller receives it.
            intent.putExtra("arg_mem", mem.toJson())
            activity?.let {
                it.setResult(Activity.RESULT_OK, intent)
                it.finish()
            }
        } else {
            // The current person's own card opens the profile screen instead of the details
            // screen.
            if (mem.id() == Person.id())
                startActivity(Intent(context, ProfileActivity::class.java))
            else {
                val intent = Intent(context, DetailsActivity::class.java)
                intent.putExtra("arg_mem", mem.toJson())
                // A shared-element transition named "poster" is used only on Lollipop or later and
                // while the host passes Helpers.isAlive; in every other case the plain
                // startActivity below runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val host = activity
                    if (host != null && Helpers.isAlive(host)) {
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(host, view, "poster")
                        startActivity(intent, options.toBundle())
                        // Returning here keeps the details screen from being started a second
                        // time.
                        return
                    }
                }
                startActivity(intent)
            }
        }
    }

    override fun description(): Int = R.string.desc_faces
}
