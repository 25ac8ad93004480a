/*
 * Shows an Action as a one-line button, using only its first label.
 */
package obmevio.omega.tv.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import obmevio.omega.R

class OneLineActionPresenter : ActionPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.lb_action_1_line, parent, false)
        return ActionViewHolder(view, parent.layoutDirection)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // label1 is assigned after the superclass bind, so the button shows label1 whatever text
        // that bind set.
        super.onBindViewHolder(viewHolder, item)
        // Binding anything other than an Action throws a ClassCastException here.
        val action = item as Action
        val actionViewHolder = viewHolder as ActionViewHolder

        actionViewHolder.mButton.text = action.label1
    }

}
