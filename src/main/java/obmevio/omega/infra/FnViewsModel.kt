/*
 * An empty ViewModel; its ViewsModel argument is neither stored nor used.
 */
package obmevio.omega.infra

import androidx.lifecycle.ViewModel

import obmevio.omega.fragments.ViewsModel

class FnViewsModel(model: ViewsModel) : ViewModel() {

}
