/*
 * Hosts the main bottom-navigation screen: setupUI shows one of two navigation bars depending on
 * Person.haveFreeVideoContent(), swaps kiosk or what-to-watch fragments into nav_content, and
 * starts separate activities for the other sections. A scan button launches the QR scanner, and
 * onActivityResult turns its result into a namespace and id that open the details page. The same
 * callback takes the pick-contact result, stores the returned Mem in shareMode and runs
 * onShareMode. Leaving by back needs a second press within three seconds.
 */
package obmevio.omega.pages.navigation

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator

import java.io.IOException

import obmevio.omega.App
import obmevio.omega.Application
import obmevio.omega.R
import obmevio.omega.fragments.AbstractActivity
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.pages.catalog.CatalogActivity
import obmevio.omega.pages.details.DetailsActivity
import obmevio.omega.pages.kiosk.KioskFragment
import obmevio.omega.pages.library.LibraryActivity
import obmevio.omega.pages.nearby.ShareActivity
import obmevio.omega.pages.wish.WishActivity
import obmevio.omega.pages.wtw.WhatToWatchFragment
import obmevio.omega.sebebe.Person

class NavActivity : ShareActivity() {
    /**
     * Assigned only in setupUI, to whichever of the two bars is visible, so reading it before
     * setupUI throws.
     */
    lateinit var bNav          : BottomNavigationView
    var       bSearch          : FloatingActionButton? = null
    var       bScan            : FloatingActionButton? = null
    /**
     * Run near the end of setupUI, after shareUI and before the scanner is created.
     */
    var       onUIready        : Runnable? = null
    internal var qrScanIntegrator: IntentIntegrator? = null
    var       onShareMode      : Runnable? = null
    /**
     * Filled from the arg_mem JSON of a pick-contact result and reset to null if parsing throws
     * IOException.
     */
    var       shareMode        : Mem? = null
    override  fun setupUI() {
        setContentView(R.layout.activity_navigation)
        // Show either the full or the partial bottom navigation and keep the visible one in bNav
        if (Person.haveFreeVideoContent()) {
            val fullNav = findViewById(R.id.bottom_navigation) as BottomNavigationView
            fullNav.visibility = View.VISIBLE
            (findViewById(R.id.bottom_navigation_part) as BottomNavigationView).visibility = View.GONE
            bNav = fullNav
        } else {
            (findViewById(R.id.bottom_navigation) as BottomNavigationView).visibility = View.GONE
            val partNav = findViewById(R.id.bottom_navigation_part) as BottomNavigationView
            partNav.visibility = View.VISIBLE
            bNav = partNav
        }
        bNav.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // Kiosk and what-to-watch show in this screen; the other sections open their own activities
        bNav.setOnNavigationItemSelectedListener { when (it.itemId) {
            R.id.nav_kiosk -> content(KioskFragment())
            R.id.nav_what_to_watch -> content(WhatToWatchFragment())
            R.id.nav_catalog -> { CatalogActivity.show(this, "GRtou1sGQr-n88G1RkVxRQ", "nS4034FKAwIG0M_AXL9XQw"); false }
            R.id.nav_free_to_watch -> { CatalogActivity.show(this, "GRtou1sGQr-n88G1RkVxRQ", "CRl_ogmiS5mwNG7FqU1rdQ"); false }
            R.id.nav_wishes -> { AbstractActivity.show(this, WishActivity::class.java, "GRtou1sGQr-n88G1RkVxRQ", "fWXaAzeYSUKsO1BAy9Vzlg"); false }
            R.id.nav_library -> { LibraryActivity.show("GRtou1sGQr-n88G1RkVxRQ"); false }
            else -> false } }
        // Only when nothing is shown yet. After a configuration change the fragment manager
        // restores the previous fragment, and a fresh kiosk would otherwise replace it.
        if (supportFragmentManager.findFragmentById(R.id.nav_content) == null) content(KioskFragment())
        bSearch = findViewById(R.id.show_search) as FloatingActionButton?

        bScan = findViewById(R.id.show_scan) as FloatingActionButton?
        bScan?.setOnClickListener { qrScanIntegrator?.initiateScan() }

        shareUI()
        onUIready?.run()
        // The scan button reads qrScanIntegrator only when clicked, so it just has to exist by
        // then.
        qrScanIntegrator = IntentIntegrator(this)
        qrScanIntegrator?.setOrientationLocked(false)
        qrScanIntegrator?.setPrompt(getString(R.string.scan_qrcode))

    }

    /**
     * Replaces whatever is in nav_content and always returns true, so it can serve directly as the
     * listener result.
     */
    private fun content(fragment: Fragment): Boolean {
        supportFragmentManager.beginTransaction().replace(R.id.nav_content, fragment).commit()
        return true
    }

    fun pickContact() {}

    private var readyToExit = false

    override fun onBackPressed() {

        // The first press only warns and sets readyToExit. A second press within 3000 ms reaches
        // super.onBackPressed, and after that delay the flag is cleared again.
        if (!readyToExit) {
            Toast.makeText(this, R.string.back_again_to_quit, Toast.LENGTH_SHORT).show()
            readyToExit = true
            Handler().postDelayed({ readyToExit = false }, 3000)

        } else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { // Scan -> detail page
        super.onActivityResult(requestCode, resultCode, data)
        // Null means the request code is not the scanner's, so the other request codes are checked
        // instead.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult ==null) {
            if (requestCode == C.PICK_CONTACT_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data!=null) {
                        try {
                            val memJson: String? = data.getStringExtra("arg_mem")
                            if (memJson != null) shareMode = Mem.json(memJson)
                        } catch (e: IOException) { shareMode = null }
                    }
                    // Runs on any RESULT_OK, even when data is null, in which case shareMode keeps
                    // its previous value.
                    onShareMode?.run()
                }
            }
        } else if (scanResult.contents !=null){
                    val scanVal = scanResult.contents
            val link = App.parseLink(scanVal)
            val ns = link.first
            val id = link.second

            // Only a link with a non-empty namespace opens DetailsActivity; otherwise the scan is
            // ignored.
            if (!ns.isNullOrEmpty ()) {
                startActivity(DetailsActivity.intent (this, ns, id))

            }
        }
    }

    companion object {
        /**
         * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK wipes any
         * existing task, so this screen becomes its root.
         */
        fun intent (): Intent = Intent (Application.that(), NavActivity::class.java)
                .putExtra ("arg_view_model", ViewModelData (NavActivity::class.java.simpleName, "3jpg5JolQbKbI70XkZ2WZQ", true, null, null, null))
                .addFlags (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        fun show () {
            Application.that().startActivity(intent ())
        }
    }
}
