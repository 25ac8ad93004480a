/*
 * Contract a details screen implements so shared code can reach its activity, resources, fragment
 * and Mem, show snackbars and check its state.
 */
package obmevio.omega.pages.details

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import obmevio.omega.model.Mem

interface ViewWithPerception {

    fun getActivity() : FragmentActivity?

    fun getResources() : Resources?

    fun fragment() : Fragment?

    fun showSnackbar(@StringRes errorMessageRes: Int)

    fun selectableItemBackground() : Int

    fun isDead() : Boolean

    fun isPerceptionHidden() : Boolean

    fun mem() : Mem
}
