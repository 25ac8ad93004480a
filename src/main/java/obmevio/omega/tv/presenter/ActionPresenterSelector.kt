/*
 * Chooses a presenter for each Action: the one-line presenter when label2 is null or empty,
 * otherwise the two-line one. Both instances are shared across items and reported by
 * getPresenters.
 */
package obmevio.omega.tv.presenter

import android.text.TextUtils

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

class ActionPresenterSelector: PresenterSelector() {
    private val mOneLineActionPresenter = OneLineActionPresenter()
    private val mTwoLineActionPresenter = TwoLineActionPresenter()
    private val mPresenters: Array<Presenter> = arrayOf(mOneLineActionPresenter, mTwoLineActionPresenter)

    override fun getPresenter(item: Any?): Presenter? {
        // Items that are not Action fail this cast.
        val action = item as Action
        return if (TextUtils.isEmpty(action.label2)) mOneLineActionPresenter else mTwoLineActionPresenter
    }

    override fun getPresenters(): Array<Presenter> = mPresenters
}
