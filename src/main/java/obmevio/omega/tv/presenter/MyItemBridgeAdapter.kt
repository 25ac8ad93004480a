/*
 * Behaves exactly as ItemBridgeAdapter, but exposes the ObjectAdapter it was built with as a
 * public property.
 */
package obmevio.omega.tv.presenter

import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.PresenterSelector

class MyItemBridgeAdapter(val adapter: ObjectAdapter, presenterSelector: PresenterSelector) : ItemBridgeAdapter(adapter, presenterSelector) {

}
