/*
 * Shows the logo of a Leanback details row as an ImageView scaled with FIT_CENTER and tells the
 * parent full-width presenter when the logo is bound. The nested ViewHolder exposes the parent
 * presenter and parent view holder fields that the base holder keeps protected. The bind step
 * needs them to call notifyOnBindLogo.
 */
package obmevio.omega.tv.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter

class MyDetailsOverviewLogoPresenter : DetailsOverviewLogoPresenter() {

    class ViewHolder(view: View) : DetailsOverviewLogoPresenter.ViewHolder(view) {
        override fun getParentPresenter(): FullWidthDetailsOverviewRowPresenter {
            return mParentPresenter
        }

        override fun getParentViewHolder(): FullWidthDetailsOverviewRowPresenter.ViewHolder {
            return mParentViewHolder
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = onCreateView(parent)
        // Make the logo fit nicely.
        if (view is ImageView) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {

        val row = item as DetailsOverviewRow
        val imageView = viewHolder.view as ImageView
        imageView.setImageDrawable(row.getImageDrawable())
        // Notify the parent only when the row's image counts as bound, so the parent lays out the
        // logo once there is a drawable to size it by.
        if (isBoundToImage(viewHolder as ViewHolder, row)) {
            viewHolder.getParentPresenter().notifyOnBindLogo(viewHolder.getParentViewHolder())
        }
    }
}
