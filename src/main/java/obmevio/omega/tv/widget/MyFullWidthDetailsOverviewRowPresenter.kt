/*
 * Customizes Leanback's full-width details row. It inflates its own layout and places the logo
 * from fixed dimension resources instead of the base placement. On every bind it paints the
 * overview area with the presenter's background color.
 */
package obmevio.omega.tv.widget

import android.view.ViewGroup
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import obmevio.omega.R

class MyFullWidthDetailsOverviewRowPresenter(detailsPresenter: Presenter, logoPresenter: DetailsOverviewLogoPresenter)
    : FullWidthDetailsOverviewRowPresenter(detailsPresenter, logoPresenter) {

    override fun onLayoutLogo(viewHolder: ViewHolder, oldState: Int, logoChanged: Boolean) {
        val logoView = viewHolder.logoViewHolder.view

        val layoutParams = logoView.layoutParams as ViewGroup.MarginLayoutParams
        // Update margins (in pixels).
        layoutParams.marginStart = logoView.resources.getDimensionPixelSize(R.dimen.logo_margin_start)
        // The top margin is the sum of two Leanback dimensions, e.g. a 100 px blank plus 40 px
        // actions gives 140 px. The logo sits below both in every state, since oldState and
        // logoChanged are ignored.
        layoutParams.topMargin = logoView.resources.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) +
                logoView.resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
        logoView.layoutParams = layoutParams
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(holder, item)
        val vh = holder as ViewHolder
        // This runs after the base bind, so this color is the last one applied to the overview
        // view.
        vh.overviewView.setBackgroundColor(getBackgroundColor())
    }


    override fun getLayoutResourceId(): Int = R.layout.tv_presenter_details

}
