/*
 * Binds an Action onto an ActionViewHolder's button. It chooses horizontal padding by whether the
 * action has an icon, and puts the icon on the start edge for the holder's layout direction. It
 * applies the action's colour resource only when one is set. Unbinding reverses each of these and
 * restores the layout's original text colours, so a recycled holder carries nothing over from its
 * last action. Subclasses supply onCreateViewHolder.
 */
package obmevio.omega.tv.presenter

import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import obmevio.omega.R

abstract class ActionPresenter: Presenter() {

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Callers must pass Action items and ActionViewHolder holders, or these casts fail.
        val action = item as Action
        val actionViewHolder = viewHolder as ActionViewHolder?
        val view = actionViewHolder!!.view
        val res = view!!.resources
        actionViewHolder.mAction = action
        val icon = action.icon

        if (null != icon) {
            val paddingStart = res.getDimensionPixelSize(R.dimen.lb_action_with_icon_padding_start)
            val paddingEnd = res.getDimensionPixelSize(R.dimen.lb_action_with_icon_padding_end)
            actionViewHolder.view.setPaddingRelative(paddingStart, 0, paddingEnd, 0)
        } else {
            val padding = res.getDimensionPixelSize(R.dimen.lb_action_padding_horizontal)
            actionViewHolder.view.setPaddingRelative(padding, 0, padding, 0)
        }

        if (actionViewHolder.mLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
            actionViewHolder.mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
        } else {
            actionViewHolder.mButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }

        // Set action colour if not default colour
        if (action.color != Action.NO_COLOR) {
            // Without the restore in onUnbindViewHolder, a NO_COLOR action bound after a coloured
            // one would keep the old colour.
            actionViewHolder.mButton.setTextColor(ContextCompat.getColor(actionViewHolder.mButton.context, action.color))
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val actionViewHolder = viewHolder as ActionViewHolder
        actionViewHolder.mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        actionViewHolder.mButton.setTextColor(actionViewHolder.mTextColors)
        actionViewHolder.view.setPadding(0, 0, 0, 0)
        actionViewHolder.mAction = null
    }
}
