/*
 * Handles clicks on the details screen's action buttons by numeric action id. Perception buttons
 * call the fragment's clickPerception and change their own state only inside the callback passed
 * to it; the other ids start playback, view intents, a store page or a search. Ids 1000, 1001 and
 * 1002 form a group in which selecting one clears the others, and any id not listed ends in a
 * toast showing the action.
 */
package obmevio.omega.tv

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.OnActionClickedListener
import obmevio.omega.R
import obmevio.omega.tv.presenter.Action
import obmevio.omega.tv.utils.Videos

/**
 * Every branch reads the selected movie and action adapter from the fragment, while the activity
 * serves only as the toast context.
 */
class OverviewActionListener(
    private val fragment: VideoDetailsFragment,
    private val hostActivity: FragmentActivity
) : OnActionClickedListener {
    override fun onActionClicked(action: androidx.leanback.widget.Action) {
        when (action.id) {
            // Single toggle: the new state is the inverse of the current one, e.g. an unselected
            // button sends true and becomes selected, but only once the callback runs.
            1010L -> {
                // The cast to the app's own Action type gives access to isSelected, memId and
                // color, so a plain leanback action with this id does nothing.
                if (action is Action) {
                    val memId = fragment.mSelectedMovie.mem?.id()
                    val selected = !action.isSelected
                    fragment.clickPerception(memId, "hHb2SovsQdWSRyJ6MD23Dw", selected) {
                        action.isSelected = selected
                        fragment.mActionAdapter?.refresh(action)
                    }
                }
            }
            1000L, 1001L, 1002L -> {
                if (action is Action) {
                    val memId = fragment.mSelectedMovie.mem?.id()
                    // A second click on the selected button sends the fixed clearing value instead
                    // of the button's memId, which deselects it.
                    val perception =
                        if (action.isSelected) "f-349JdnSjCgmJeiPVMpBQ" else action.memId
                    // The pending color is set before the request; the redraw that shows it comes
                    // later, from the callback.
                    action.color = R.color.selecting
                    fragment.clickPerception(memId, perception) {
                        // The button ends selected only if something other than the clearing value
                        // was sent, e.g. clicking an already selected 1001 leaves it unselected.
                        action.isSelected = perception != "f-349JdnSjCgmJeiPVMpBQ"
                        fragment.mActionAdapter?.let { adapter ->
                            for (i in 0 until adapter.size()) {
                                val other = adapter[i]
                                if (other == action) {
                                    adapter.notifyArrayItemRangeChanged(i, 1)
                                } else if (other is Action) {
                                    when (other.id) {
                                        1000L, 1001L, 1002L -> {
                                            other.isSelected = false
                                            adapter.notifyArrayItemRangeChanged(i, 1)
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1L -> {
                Videos.playYT(fragment.activity,
                    fragment.mSelectedMovie.mem?.string("gjXAUEZGRfCAJWKC3nbcPQ"), "trailer")
            }
            102L -> {
                Videos.playYT(fragment.activity, fragment.mSelectedMovie.mem, "movie")
            }
            // Nothing happens when firstId finds no value; otherwise the value is opened as a URI
            // by whatever app handles ACTION_VIEW.
            103L -> {
                Videos.firstId(fragment.mSelectedMovie.mem, "iTwjnuzbQTyYh4qEnBHpxA")?.let { url ->
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            104L -> {
                Videos.firstId(fragment.mSelectedMovie.mem, "nWDp7s6BSFePZURHECoGKA")?.let { url ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setPackage("net.megogo.tv")
                    intent.component = ComponentName("net.megogo.tv.video", "VideoDetailsActivity")
                    intent.putExtra("extra_video_id", 1018)
                    val context = fragment.context
                    // The intent targets a fixed package and component, and it is started only if
                    // at least one activity resolves it, so without that app the click does
                    // nothing.
                    val queryIntentActivities = context?.packageManager?.queryIntentActivities(intent, 0)
                    if ((queryIntentActivities?.size ?: 0) > 0) {
                        fragment.startActivity(intent)
                    }
                }
            }
            101L -> {
                // Acts only when deep returns non-null; the store scheme is tried first, and the
                // web page for the same package is opened if no app handles it.
                if (fragment.deep("Z5grsD4HRqmrDF_4CZoVSQ") != null) {
                    //Open store
                    val appPackage = "com.spbtv.rosing"
                    try {
                        fragment.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackage")
                        ))
                    } catch (anfe: ActivityNotFoundException) {
                        //Open in browser
                        fragment.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackage")
                        ))
                    }
                }
            }
            2L -> {
                // The click is ignored when no movie is loaded.
                val mem = fragment.mSelectedMovie.mem ?: return
                val label = mem.label()
                fragment.activity?.let {
                    // Opens search prefilled with the trimmed label and selected, passing a bundle
                    // that tags the source and disables voice input, with global search on.
                    it.startSearch(label!!.trim(), true, Bundle().apply {
                        putString("source", "browser-type")
                        putBoolean("android.search.DISABLE_VOICE_SEARCH", true)
                    }, true)
                }
            }
            else -> {
                fragment.activity?.let {
                    // Shown only while the fragment is attached to an activity.
                    Toast.makeText(hostActivity, action.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
