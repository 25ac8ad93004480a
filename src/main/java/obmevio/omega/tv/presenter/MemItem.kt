/*
 * Pairs a Mem with an optional click handler and focus searcher.
 */
package obmevio.omega.tv.presenter

import android.view.View
import obmevio.omega.model.Mem

class MemItem(val mem: Mem, val listener: View.OnClickListener? = null, var focusSearcher: FocusSearcher? = null)
