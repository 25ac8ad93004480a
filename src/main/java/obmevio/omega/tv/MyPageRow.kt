/*
 * A Leanback PageRow that also carries a display title and a lambda that builds a
 * VerticalGridSupportFragment for the row.
 */
package obmevio.omega.tv

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.PageRow

class MyPageRow(
        headerItem: HeaderItem,
        val title: String,
        val creator: () -> VerticalGridSupportFragment) : PageRow(headerItem)
