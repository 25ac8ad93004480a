/*
 * Extends the leanback Action with a selection flag, a memId and a map of Mem entries, plus a
 * colour that setting isSelected overwrites.
 */
package obmevio.omega.tv.presenter

import android.graphics.drawable.Drawable

import obmevio.omega.R
import obmevio.omega.model.Mem

class Action(
    id: Long = -1,
    label1: CharSequence = "",
    label2: CharSequence? = null,
    icon: Drawable? = null
) : androidx.leanback.widget.Action(id, label1, label2, icon) {

    companion object {
        const val NO_COLOR = -1
    }

    var isSelected: Boolean = false
    set(value) {
        // color stores a resource id, which ActionPresenter resolves at bind time.
        color = if (value) R.color.selected else R.color.unselected
        field = value
    }

    var memId: String? = null
    var map: HashMap<String, Mem>? = null

    var color: Int = NO_COLOR // Default indicates "unspecified"

}
