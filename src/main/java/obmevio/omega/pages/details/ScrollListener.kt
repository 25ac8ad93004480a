/*
 * Reacts to scrolling of the details page. It turns the vertical offset into an alpha for the
 * fragment's updateAlpha callback. It also shows or hides the perceptions block tied to the given
 * view, based on upward distance scrolled since the last non-upward move, compared with the hide
 * threshold.
 */
package obmevio.omega.pages.details

import android.view.View
import androidx.core.widget.NestedScrollView
import obmevio.omega.utils.WeakRef

class ScrollListener(private val ref: WeakRef<DetailsFragment>,
    private val view: View) : NestedScrollView.OnScrollChangeListener {

  /**
   * Upward scroll in pixels since the last downward or zero change.
   */
  private var scrolledDistance = 0

  override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    ref.get()?.let { fragment ->
      val alpha = scrollY / 200.0f
      fragment.updateAlpha?.accept(
          if (alpha < 1) (255 * alpha).toInt() else 255
          )

      val deltaY = oldScrollY - scrollY
      if (deltaY > 0) {
        scrolledDistance += deltaY
      } else {
        scrolledDistance = 0
      }

      fragment.perceptions.blocks[view].let { block ->
        if (block != null) {
          val top = if (fragment.posterBlock.visibility == View.VISIBLE) {
            fragment.posterBlock.height
          } else {
            0
          }
          // Past the poster height minus the block height, the block toggles by upward distance;
          // above that point it stays shown.
          if (top - block.height < scrollY) {
            if (fragment.perceptions.blocksHidden) {
              if (scrolledDistance > DetailsFragment.HIDE_THRESHOLD) {
                fragment.perceptions.showBlock(fragment.mRootView)
              }
            } else {
              // A downward move resets the distance to 0, which is below any positive threshold,
              // so a shown block hides.
              if (scrolledDistance < DetailsFragment.HIDE_THRESHOLD) {
                fragment.perceptions.hideBlock(fragment.mRootView, fragment.posterBlock.visibility == View.VISIBLE)
              }
            }
          } else {
            fragment.perceptions.showBlock(fragment.mRootView)
          }
        }
      }
    }
  }
}
