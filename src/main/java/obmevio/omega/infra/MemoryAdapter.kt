/*
 * Adapts a CardsFragment to AdapterWithRequest, passing views, info text and display flags to the
 * fragment and falling back to defaults once it is gone.
 */
package obmevio.omega.infra

import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import obmevio.omega.fragments.AdapterWithRequest
import obmevio.omega.model.Mem

class MemoryAdapter(fragment: CardsFragment) : AdapterWithRequest(fragment.context) {
  /**
   * Held weakly, so the adapter alone does not keep a destroyed fragment from being collected.
   */
  private var that = WeakReference(fragment)
  fun that() = that.get()

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
      that()?.view(position, convertView, parent) ?: super.getView(position, convertView, parent)

  override fun info(mem: Mem) = that()?.info(mem) ?: ""

  override fun foldConner() = that()?.foldConner() ?: true

  override fun alwaysShowLabel() = that()?.alwaysShowLabel() ?: false
}
