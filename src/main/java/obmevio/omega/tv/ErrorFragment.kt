/*
 * A Leanback error screen titled with the app name. When attached to an activity, setErrorContent
 * shows a sad-cloud image, a fixed message and a Dismiss button whose click does nothing.
 */
package obmevio.omega.tv

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment

import obmevio.omega.R

class ErrorFragment : ErrorSupportFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = resources.getString(R.string.app_name)
  }

  internal fun setErrorContent() {
    activity?.let {
      imageDrawable = ContextCompat.getDrawable(it, R.drawable.lb_ic_sad_cloud)
      message = "An error occurred"
      setDefaultBackground(true)

      buttonText = "Dismiss"
      buttonClickListener = View.OnClickListener { }
    }
  }

}
