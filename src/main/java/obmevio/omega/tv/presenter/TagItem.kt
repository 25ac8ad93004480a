/*
 * Describes a text tag card by id and title, with optional click and focus hooks.
 */
package obmevio.omega.tv.presenter

import android.view.View

class TagItem(val id: Int, val title: String, val listener: View.OnClickListener? = null, var focusSearcher: FocusSearcher? = null) {
}
