/*
 * Keeps the browse screen's title in step with the focused header. Every listener handed in is
 * wrapped, so that after it runs, the title becomes the label of browse's mSelected joined with
 * the row's header name. While browse is null, only the wrapped listener runs and the title is
 * left unchanged.
 */
package obmevio.omega.tv

import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter
import obmevio.omega.utils.Helpers

class PersonsWorksHeadersSupportFragment : HeadersSupportFragment() {

	var browse: PersonsWorksTvBrowse? = null


	override fun setOnHeaderViewSelectedListener(listener: HeadersSupportFragment.OnHeaderViewSelectedListener?) {
		super.setOnHeaderViewSelectedListener(object : HeadersSupportFragment.OnHeaderViewSelectedListener {
			override fun onHeaderSelected(viewHolder: RowHeaderPresenter.ViewHolder?, row: Row?) {
				// The caller's listener runs before the title is built.
				listener?.onHeaderSelected(viewHolder, row)
				val path = browse?.mSelected?.label()
				if (row == null)
					// With no row, the title falls back to the label alone, or to empty text when
					// nothing is selected.
					browse?.setTitle(path ?: "")
				else {
					val sb = StringBuilder()
					if (path == null)
						sb.append(row.headerItem.name)
					else {
						sb.append(path)
						// Helpers.append adds the header name after the label, so label "A" and
						// header "B" give a title holding both, in that order.
						Helpers.append(sb, row.headerItem.name)
					}
					browse?.setTitle(sb.toString())
				}
			}
		})
	}


}
