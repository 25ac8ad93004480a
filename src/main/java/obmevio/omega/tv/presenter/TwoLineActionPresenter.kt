/*
 * Shows an Action on a two-line button layout. Both labels are joined with a newline when both are
 * present; otherwise whichever label is non-empty is shown.
 */
package obmevio.omega.tv.presenter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import obmevio.omega.R

class TwoLineActionPresenter : ActionPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.lb_action_2_lines, parent, false)
        return ActionViewHolder(view, parent.layoutDirection)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        super.onBindViewHolder(viewHolder, item)
        val action = item as Action
        val actionViewHolder = viewHolder as ActionViewHolder
        val label1 = action.label1
        val label2 = action.label2

        // Example: with label1 empty and label2 "Save", the button shows "Save". If both labels
        // are empty, label2 is still assigned, leaving the button empty.
        if (TextUtils.isEmpty(label1)) {
            actionViewHolder.mButton.text = label2
        } else if (TextUtils.isEmpty(label2)) {
            actionViewHolder.mButton.text = label1
        } else {
            // Example: "Play" and "HD" produce the text "Play\nHD", which spans two lines.
            actionViewHolder.mButton.text = label1.toString() + "\n" + label2
        }
    }
}
