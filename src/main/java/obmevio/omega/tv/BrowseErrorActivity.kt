/*
 * Shows the activity_main layout and provides a loading spinner as a fragment. SpinnerFragment
 * returns a bare ProgressBar as its view. It sizes the bar to SPINNER_WIDTH by SPINNER_HEIGHT and
 * centres it only when the container is a FrameLayout; in any other container the bar keeps its
 * default layout parameters.
 */
package obmevio.omega.tv

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import obmevio.omega.R

class BrowseErrorActivity : Activity() {
    private var mSpinnerFragment: SpinnerFragment? = null

    private var mErrorFragment: ErrorFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    class SpinnerFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val progressView = ProgressBar(container?.context)
            if (container is FrameLayout) {
                val layoutParams = FrameLayout.LayoutParams(
                        SPINNER_WIDTH, SPINNER_HEIGHT, Gravity.CENTER)
                progressView.layoutParams = layoutParams
            }
            return progressView
        }
    }

    companion object {
        private val TIMER_DELAY = 3000L
        /**
         * Passed straight to FrameLayout.LayoutParams, so these sizes are in pixels, not dp.
         */
        private var SPINNER_WIDTH = 100
        private var SPINNER_HEIGHT = 100
    }
}
