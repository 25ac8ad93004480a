/*
 * Shows settings and account actions as a five-column grid of icon items and handles clicks on
 * them. onCreate runs init and then authenticated. init installs the grid presenter and an empty
 * adapter. authenticated fills that adapter according to the current Firebase user. Clicks
 * dispatch on IconItem.id to open settings, open BootActivity, sign out or clear the HTTP cache.
 * The entrance transition is prepared and started only on a fresh creation, when there is no saved
 * state.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import obmevio.omega.R
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.tv.presenter.IconItem
import obmevio.omega.tv.presenter.IconPresenter

/**
 * Settings page shown as a grid of icon items.
 */
class SettingsPageFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider, OnItemViewClickedListener {


    /**
     * These ids are matched against IconItem.id in onItemClicked and are set when authenticated
     * builds the items.
     */
    companion object {
        const val SETTINGS = 1
        const val SIGNIN = 2
        const val LOGOUT = 3
        const val RESET_CACHE = 4
    }

    private var listAdapter: ArrayObjectAdapter? = null

    override fun getMainFragmentAdapter(): SettingsPageFragmentAdapter {
        return SettingsPageFragmentAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Associate a listener for click events on the grid items
        onItemViewClickedListener = this

        // This order is required because authenticated fills the listAdapter that init creates. If
        // it ran first, listAdapter would still be null and no items would be added.
        init(savedInstanceState == null)
        authenticated(savedInstanceState == null)
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder?,
                               row: Row?) {

        val activity: FragmentActivity? = activity
        if (activity != null) {
            if (item is IconItem) {
                when (item.id) {
                    SETTINGS -> showSettings()
                    SIGNIN -> showLogin()
                    // signOut finishes asynchronously, and showLogin runs once it completes,
                    // whether or not it succeeded. An anonymous user's "sign in" item also carries
                    // LOGOUT, so the anonymous account is signed out before BootActivity opens.
                    LOGOUT -> AuthUI.getInstance().signOut(activity).addOnCompleteListener { showLogin() }
                    RESET_CACHE -> ConnectorHttp.cleanupCache(activity.applicationContext)
                }
            } else if (item is String) {
                // A String containing "Error Fragment" opens BrowseErrorActivity, and any other
                // string is shown as a short toast.
                if (item.contains("Error Fragment")) {
                    val intent = Intent(activity, BrowseErrorActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showLogin() {
        val activity = activity
        if (activity != null) {
            activity.startActivity(Intent(activity, BootActivity::class.java))
        }
    }
    private fun showSettings() {
        val activity = activity
        if (activity != null) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    /**
     * prepareEntranceTransition here pairs with startEntranceTransition in authenticated, and both
     * use the same shouldLoad value.
     */
    private fun init(shouldLoad: Boolean) {

        // Set the grid presenter for changing the appearance of our main screen
        val gridPresenter = VerticalGridPresenter(3, false)
        gridPresenter.setNumberOfColumns(5)
        gridPresenter.setShadowEnabled(false)
        gridPresenter.enableChildRoundedCorners(false)

        setGridPresenter(gridPresenter)


        // Set an adapter to specify the grid items
        listAdapter = ArrayObjectAdapter(SinglePresenterSelector(IconPresenter()))
        // If screen was rotated we do not reload our data
        if (shouldLoad) {
            // Prepare the entrance transition on initial screen load
            prepareEntranceTransition()

        }
        adapter = listAdapter
    }

    private fun authenticated(shouldLoad: Boolean) {
        listAdapter?.let {
            // Clearing the adapter and loading it again will make it notify its listeners.
            it.clear()
            // Each add at size() appends, so the order is settings, then the account item, then
            // reset cache. With no user there are two items (settings and sign in). Any signed-in
            // user, anonymous or not, gets three.
            it.add(it.size(), IconItem(SETTINGS, getString(R.string.settings), "", R.drawable.ic_settings_white_48dp))
            FirebaseAuth.getInstance().currentUser?.let { user ->
                if (user.isAnonymous) {
                    it.add(it.size(), IconItem(LOGOUT, getString(R.string.sign_in), "", R.drawable.ic_fingerprint_white_48dp))
                }
                else {
                    it.add(it.size(), IconItem(LOGOUT, getString(R.string.sing_out), "", R.drawable.ic_exit_to_app_white_48dp))
                }
                it.add(it.size(), IconItem(RESET_CACHE, "reset cache", "", R.drawable.ic_autorenew_white_48dp))
            } ?: run {
                it.add(it.size(), IconItem(SIGNIN, getString(R.string.sign_in), "", R.drawable.ic_fingerprint_white_48dp))
            }
        }

        if (shouldLoad) {
            // Start the needed transition on initial load
            startEntranceTransition()
        }
    }

}
