/*
 * Holds what an action presenter binds to: the layout direction that decides the icon side, the
 * bound Action, and the lb_action_button looked up once at construction.
 */
package obmevio.omega.tv.presenter

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button

import androidx.leanback.widget.Presenter

import obmevio.omega.R

internal class ActionViewHolder (view: View, var mLayoutDirection: Int): Presenter.ViewHolder(view){
    var mAction: Action? = null
    var mButton: Button = view.findViewById<View>(R.id.lb_action_button) as Button
    // The layout's text colors, put back on unbind.
    val mTextColors: ColorStateList = mButton.textColors
}
