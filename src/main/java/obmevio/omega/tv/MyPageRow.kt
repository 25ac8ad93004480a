package obmevio.omega.tv

import androidx.leanback.app.s
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.bb

/**
 * The row builds its fragment lazily through creator instead of holding an instance.
 */
class MyPageRow(
        headerItem: HeaderItem,
        val title: String,
        val creator: () -> s) : bb(headerItem)
