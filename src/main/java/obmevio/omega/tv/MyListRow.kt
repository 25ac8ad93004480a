/*
 * A ListRow that also carries a memId string.
 */
package obmevio.omega.tv

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

class MyListRow(val memId: String, header: HeaderItem, adapter: ObjectAdapter): ListRow(header, adapter)
