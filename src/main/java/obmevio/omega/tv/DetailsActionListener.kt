/*
 * Routes clicks on the details screen's Leanback actions by action id to the owning fragment.
 * Depending on the id, a click toggles a perception, hides an item, plays a video, opens a search
 * or shows a toast. For the perception and hide cases, the new selection is applied only inside
 * the callback given to clickPerception or clickHide, after which the fragment's mActionAdapter is
 * refreshed. Ids 1000 to 1002 form a group in which selecting one clears the others. All state it
 * reads, mSelectedMovie.mem and mActionAdapter, belongs to the fragment.
 */
package obmevio.omega.tv

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.OnActionClickedListener
import obmevio.omega.R
import obmevio.omega.tv.presenter.Action
import obmevio.omega.tv.utils.Videos

internal class DetailsActionListener(
    private val fragment: VideoItemDetailsFragment,
    private val context: FragmentActivity
) : OnActionClickedListener {

    override fun onActionClicked(action: androidx.leanback.widget.Action) {
        when (action.id) {
            1010L -> {
                if (action is Action) {
                    val memId = fragment.mSelectedMovie.mem?.id()
                    // The negated state is computed before the call but assigned to the action
                    // only when the callback runs, so the button keeps its old state until then.
                    val selected = !action.isSelected
                    fragment.clickPerception(memId, "hHb2SovsQdWSRyJ6MD23Dw", selected) {
                        action.isSelected = selected
                        fragment.mActionAdapter?.refresh(action)
                    }
                }
            }

            1000L, 1001L, 1002L -> {
                if (action is Action) {
                    action.also {
                        val memId = fragment.mSelectedMovie.mem?.id()
                        // there can be only one
                        val perception = if (it.isSelected) "f-349JdnSjCgmJeiPVMpBQ" else it.memId
                        // The selecting color is set before clickPerception is called and does not
                        // wait for its callback.
                        it.color = R.color.selecting
                        fragment.clickPerception(memId, perception) {
                            action.isSelected = perception != "f-349JdnSjCgmJeiPVMpBQ"
                            fragment.mActionAdapter?.let {
                                // Walks every adapter item: the clicked action is only repainted,
                                // while any other Action with id 1000, 1001 or 1002 is set
                                // unselected and repainted, so at most one of the group stays
                                // selected.
                                for (i in 0 until it.size()) {
                                    val other = it.get(i)
                                    if (other == action) {
                                        it.notifyArrayItemRangeChanged(i, 1)
                                    }
                                    else if (other is Action && other.id
                                        .let {
                                            // Here "it" is the other item's id, shadowing the
                                            // adapter bound by the enclosing let.
                                            it==1000L ||
                                                    it==1001L ||
                                                    it==1002L
                                        }) {
                                        other.isSelected = false
                                        it.notifyArrayItemRangeChanged(i, 1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1L -> {
                // Id 1 passes a single string field of the mem, labeled "trailer", while id 102
                // below passes the whole mem, labeled "movie".
                Videos.playYT(
                    fragment.activity,
                    fragment.mSelectedMovie.mem?.string("gjXAUEZGRfCAJWKC3nbcPQ"),
                    "trailer"
                )
            }
            102L -> {
                Videos.playYT(
                    fragment.activity, fragment.mSelectedMovie.mem, "movie"
                )
            }
            2L -> {
                // Without a mem there is no label to search for, so the click does nothing.
                val mem = fragment.mSelectedMovie.mem ?: return
                val label = mem.label()
                val activity = fragment.activity
                if (activity != null) {
                    val bundle = Bundle()
                    bundle.putString("source", "browser-type")
                    bundle.putBoolean(
                        "android.search.DISABLE_VOICE_SEARCH",
                        true
                    )
                    // The trimmed label is the initial query and is preselected; the bundle
                    // carries the app search data, including the flag that turns off voice search.
                    activity.startSearch(label.trim(), true, bundle, true)
                }
            }
            3L -> {
                val mem = fragment.mSelectedMovie.mem ?: return
                // get the element to be hidden
                val byWhom = mem
                    .json()
                    .path("aRCfIBjVTvGU8MqqKbSshw")
                    .path("ID")
                    .asText(null)
                // Same select or reset toggle as the group above, but sent through clickHide, and
                // only this action is refreshed.
                if (byWhom != null && action is Action) {
                    val perception = if (action.isSelected) "f-349JdnSjCgmJeiPVMpBQ" else action.memId
                    action.color = R.color.selecting
                    fragment.clickHide(byWhom, perception) {
                        action.isSelected = perception != "f-349JdnSjCgmJeiPVMpBQ"
                        fragment.mActionAdapter?.refresh(action)
                    }
                }
            }
            else -> if (fragment.activity != null) {
                Toast.makeText(
                    context, action.toString(), Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
