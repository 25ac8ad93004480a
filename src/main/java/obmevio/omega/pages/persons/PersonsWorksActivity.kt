package obmevio.omega.pages.persons

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import obmevio.common.Analytics
import obmevio.common.R
import obmevio.omega.UI

/**
 * Lists a person's works, one tab per craft, in a PersonsWorksFragment; a craft id given by the
 * caller opens on that craft's tab.
 */
class PersonsWorksActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the layout is inflated.
        UI.force_orientation(this)

        setContentView(R.layout.activity_persons_works)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val personId = intent.getStringExtra(ARG_MEMID)
        if (personId == null) {
            // Without a person there is nothing to list.
            finish()
            return
        }
        // Logged only when a person id is present.
        Analytics.logEvent("view_works", personId)
        // Added once; after a configuration change the fragment manager restores it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.persons_works_container,
                    PersonsWorksFragment.newInstance(personId, intent.getStringExtra(ARG_CRAFT)))
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up behaves like back, returning to whichever screen started this one.
                onBackPressed()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    companion object {

        /**
         * These keys carry the same strings as the fragment's own ARG_ keys, but the two are
         * separate constants and must be kept equal by hand.
         */
        const val ARG_MEMID = "arg_memid"

        const val ARG_CRAFT = "arg_craft"

        fun intent(context: Context, id: String, craftId: String?): Intent {
            val intent = Intent(context, PersonsWorksActivity::class.java)
                .putExtra(ARG_MEMID, id)
            // The craft extra is left out when there is none, so the fragment gets a null craft
            // and opens on the first tab.
            if (craftId != null) {
                intent.putExtra(ARG_CRAFT, craftId)
            }
            return intent
        }

        /**
         * The context may be the application (PostersViewModel), so the activity starts in a new
         * task.
         */
        fun show(context: Context, id: String) {
            context.startActivity(intent(context, id, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun show(activity: Activity, id: String, craftId: String?) {
            // An activity context starts the screen in the caller's task, with no new-task flag.
            activity.startActivity(intent(activity, id, craftId))
        }
    }
}
