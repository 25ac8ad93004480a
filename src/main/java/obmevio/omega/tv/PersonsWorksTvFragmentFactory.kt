/*
 * Shares row state with the browse fragment, which fills ids in row order and views by group key.
 * createFragment then builds a grid per ListRow, using the header id as an index into ids.
 */
package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import obmevio.omega.model.Mem

class PersonsWorksTvFragmentFactory : BrowseSupportFragment.FragmentFactory<PersonsWorksGridFragment>() {

    val ids = ArrayList<String>()
    val views = HashMap<String, List<Mem>>()

    override fun createFragment(row: Any?): PersonsWorksGridFragment? {
        if (row !is ListRow) return null
        val fragment = PersonsWorksGridFragment()
        val key = row.headerItem.id.toInt()
        val list = views[ids[key]]
        if (list != null) fragment.list.addAll(list)
        return fragment
    }
}
