/*
 * Describes an icon card by drawable and color resource ids, with optional click and focus hooks.
 */
package obmevio.omega.tv.presenter

import android.view.View

class TagIconItem(var drawable: Int,
                  var color: Int,
                  var listener: View.OnClickListener? = null,
                  var focusSearcher: FocusSearcher? = null) {
}
