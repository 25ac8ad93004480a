/*
 * Customizes Leanback's full-width details row for video items with its own video-item layout. The
 * logo gets a fixed start margin and a top margin that clears the blank and action areas. Each
 * bind repaints the overview with the presenter's background color.
 */
package obmevio.omega.tv.widget

import android.view.ViewGroup
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import obmevio.omega.R

class VideoItemFullWidthDetailsOverviewRowPresenter(detailsPresenter: Presenter, logoPresenter: DetailsOverviewLogoPresenter)
    : FullWidthDetailsOverviewRowPresenter(detailsPresenter, logoPresenter) {

    override fun onLayoutLogo(viewHolder: ViewHolder, oldState: Int, logoChanged: Boolean) {
        val logoView = viewHolder.logoViewHolder.view

        val layoutParams = logoView.layoutParams as ViewGroup.MarginLayoutParams
        // Update margins (in pixels).
        layoutParams.marginStart = logoView.resources.getDimensionPixelSize(R.dimen.logo_margin_start)
        // Both heights are added, so with e.g. a 100 px blank and 40 px actions the logo starts
        // 140 px down whatever oldState is.
        layoutParams.topMargin = logoView.resources.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) +
                logoView.resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
        logoView.layoutParams = layoutParams
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(holder, item)
        val vh = holder as ViewHolder
        // Applied after the base bind, so this color is the final one on the overview view for
        // every bound item.
        vh.overviewView.setBackgroundColor(getBackgroundColor())
    }


    override fun getLayoutResourceId(): Int = R.layout.tv_presenter_video_item_details

}
