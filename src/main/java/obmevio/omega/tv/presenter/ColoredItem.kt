/*
 * Pairs a Mem with a mutable colour, plus an optional click listener and focus searcher.
 */
package obmevio.omega.tv.presenter

import android.view.View

import obmevio.omega.model.Mem

class ColoredItem(val mem:          Mem,
                  var color:        Int,
                  val listener:     View.OnClickListener? = null,
                  var focusSearcher: FocusSearcher? = null)
