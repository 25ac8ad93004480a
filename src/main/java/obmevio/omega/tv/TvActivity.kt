/*
 * Hosts the TV browse screen from tv_activity_main and restarts the app through StartupActivity
 * whenever SharedConfig.reload is set at resume time.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import obmevio.omega.R
import obmevio.omega.SharedConfig
import obmevio.omega.StartupActivity
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Person

class TvActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_main)
    }

    override fun onSearchRequested(): Boolean {
        // The search key opens SearchActivity instead of the default search UI, and returning true
        // marks the request as handled.
        startActivity(Intent(this, SearchActivity::class.java))
        return true
    }

    override fun onResume() {
        super.onResume()
        if (SharedConfig.reload) {
            // The flag is cleared first so the reset below runs once per request, even if this
            // activity resumes again before it finishes.
            SharedConfig.reload = false
            ConnectorHttp.cache.cleanup()
            SharedConfig.updateLocale(this)
            Person.IAM = null
            startActivity(
                Intent(this, StartupActivity::class.java)
            )
            finish()
        }
    }
}
