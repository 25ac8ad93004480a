/*
 * Wraps the header-selection listener given to the leanback headers fragment so that, besides
 * passing each selection on, it copies the selected MyPageRow's title into the browse screen.
 */
package obmevio.omega.tv

import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter

class TvHeadersSupportFragment: HeadersSupportFragment() {

    /**
     * Flipped once, by the first MyPageRow selection; rows of other types leave it untouched.
     */
    private var isFirstTime = true
    var browse: TvBrowse? = null

    override fun setOnHeaderViewSelectedListener(listener: OnHeaderViewSelectedListener?) {
        super.setOnHeaderViewSelectedListener(object : OnHeaderViewSelectedListener {
            override fun onHeaderSelected(viewHolder: RowHeaderPresenter.ViewHolder?, row: Row?) {
                // Forwarding happens before the title update and for every row type; a null
                // listener is simply skipped.
                listener?.onHeaderSelected(viewHolder, row)
                // The first selection happens on startup; only later ones update the title
                if (row is MyPageRow) {
                    if (isFirstTime) {
                        isFirstTime = false
                    } else {
                        browse?.title = row.title
                    }
                }
            }
        })
    }
}
