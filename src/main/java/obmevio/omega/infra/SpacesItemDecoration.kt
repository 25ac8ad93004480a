/*
 * Gives every RecyclerView item the same offset of space pixels on all four sides.
 */
package obmevio.omega.infra

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                state: RecyclerView.State) {
        // Neighbouring items each add their own offset, so the gap between two items is twice
        // space.
        outRect.left = space
        outRect.right = space
        outRect.bottom = space
        outRect.top = space
    }
}
