/*
 * Hosts SearchFragment from its layout and logs a "view_search" event on create. A search request
 * either opens a new search screen, when results are showing, or starts voice recognition. D-pad
 * left sends focus back to the search bar while nothing is shown.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import obmevio.common.Analytics
import obmevio.omega.R

class SearchActivity : FragmentActivity() {

    lateinit var mFragment: SearchFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_search)
        // The layout must hold a SearchFragment with this id, or the cast throws; mFragment is
        // lateinit and is used by both handlers below.
        mFragment = supportFragmentManager.findFragmentById(R.id.search_fragment) as SearchFragment
        Analytics.logEvent("view_search")
    }

    override fun onSearchRequested(): Boolean {
        if (mFragment.hasResults()) {
            // A fresh SearchActivity is started on top rather than clearing the current results.
            startActivity(Intent(this, SearchActivity::class.java))
        } else {
            mFragment.startRecognition()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // D-pad left moves focus back to the search bar while there are no results.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!mFragment.hasResults()) {
                mFragment.focusOnSearch()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
