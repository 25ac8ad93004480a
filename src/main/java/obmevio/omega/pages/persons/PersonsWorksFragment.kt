/*
 * Shows a person's works grouped by craft, in a ViewPager2 whose tabs a TabLayoutMediator labels
 * from the loaded crafts. PersonsWorksViewModel is made per fragment for the person id in the
 * arguments and feeds two observers. Network state drives the progress bar and a retry snackbar.
 * Each craft list replaces the pager's pages and then tries to select the craft asked for. Each
 * page binds the works the model holds for its position at bind time into a grid of cards.
 */
package obmevio.omega.pages.persons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Comparator

import obmevio.common.R
import obmevio.omega.infra.CardViewHolder
import obmevio.omega.infra.NetworkState
import obmevio.omega.infra.Status
import obmevio.omega.model.Mem
import obmevio.omega.pages.details.DetailsActivity
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.visibilitySwitchToGone
import obmevio.omega.utils.weak

/**
 * A person's works from PersonsWorksViewModel: one tab per craft (crafts with most works first),
 * each a grid of cards ordered by premiere; a card opens the details.
 */
class PersonsWorksFragment : Fragment() {

    private lateinit var model: PersonsWorksViewModel

    /**
     * Set from the arguments and cleared once a tab has been selected for it; null means no tab is
     * to be chosen.
     */
    private var craftId: String? = null

    private lateinit var tabs: TabLayout
    private lateinit var pager: ViewPager2
    private lateinit var progress: ProgressBar
    private val pages = CraftsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing person id becomes an empty subject rather than null.
        val subject = arguments?.getString(ARG_MEMID) ?: ""
        craftId = arguments?.getString(ARG_CRAFT)
        // The factory passes the subject to the view model; the provider keeps one instance per
        // fragment, so a configuration change reuses it with the data already loaded.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PersonsWorksViewModel(subject) as T
        }).get(PersonsWorksViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_persons_works, container, false)
        tabs = view.findViewById(R.id.tabs)
        pager = view.findViewById(R.id.pager)
        progress = view.findViewById(R.id.progress)
        pager.adapter = pages
        // Tab labels come from the crafts list at the moment each tab is made; getOrNull gives an
        // empty label if the tab count runs ahead of the list.
        TabLayoutMediator(tabs, pager) { tab, position ->
            tab.text = pages.crafts.getOrNull(position)?.label()
        }.attach()

        // Observers reach the fragment only through ref and do nothing once it yields null.
        val ref by weak(this)
        model.networkState.observe(viewLifecycleOwner, Observer { state ->
            val fragment = ref ?: return@Observer
            // state may be null; then neither RUNNING nor FAILED matches, so the bar is hidden and
            // no snackbar shows.
            fragment.progress.visibilitySwitchToGone(state?.status == Status.RUNNING)
            if (state?.status == Status.FAILED) {
                Snackbar.make(view, R.string.connection_error, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry) { ref?.model?.refresh() }
                    .show()
            }
        })
        model.getCrafts().observe(viewLifecycleOwner, Observer { crafts ->
            val fragment = ref ?: return@Observer
            fragment.pages.update(crafts ?: listOf())
            // Selection runs after the pages are replaced, because tab indexes exist only once the
            // crafts have loaded.
            fragment.selectCraft()
        })
        return view
    }

    /**
     * Opens on the craft the caller asked for, once; a craft not among the loaded ones leaves the
     * first tab. The director craft also matches its two kinds (as on TV).
     */
    private fun selectCraft() {
        // A match clears craftId, so later craft updates do not pull the pager back; with no match
        // it stays set, so a later list can still match.
        val selected = craftId ?: return
        val index = pages.crafts.indexOfFirst {
            it.id() == selected || ("poSMIZNsTVyhHweKgQ02IQ" == selected
                    && ("bsdTwRGqRESgZuW8KERquw" == it.id() || "NYR7A-XrQcaANocK63InTA" == it.id()))
        }
        if (index < 0) return
        craftId = null
        // false jumps to the tab without the smooth scroll animation.
        pager.setCurrentItem(index, false)
    }

    /**
     * One page per craft; a page shows the works model.getWorks gives for its position.
     */
    inner class CraftsAdapter : RecyclerView.Adapter<CraftHolder>() {
        var crafts: List<Mem> = listOf()

        fun update(list: List<Mem>) {
            crafts = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CraftHolder =
            CraftHolder(LayoutInflater.from(parent.context).inflate(R.layout.persons_works_page, parent, false))

        override fun onBindViewHolder(holder: CraftHolder, position: Int) {
            // Takes this craft's works as they are when the page binds; when there are none yet,
            // the grid stays empty until the page is bound again.
            holder.works.update(model.getWorks(position)?.value ?: listOf())
        }

        override fun getItemCount() = crafts.size
    }

    inner class CraftHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val list: RecyclerView = itemView.findViewById(R.id.works)
        val works = WorksAdapter().apply {
            // resources here are the fragment's, so the column count follows the current
            // configuration.
            list.layoutManager = GridLayoutManager(itemView.context, resources.getInteger(R.integer.persons_works_columns))
            list.adapter = this
        }
    }

    inner class WorksAdapter : RecyclerView.Adapter<CardViewHolder>() {
        private var works: List<Mem> = listOf()

        fun update(list: List<Mem>) {
            works = list
            notifyDataSetChanged()
        }

        /**
         * The first callback does nothing; the second opens the details of the tapped card when it
         * holds a Mem.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder =
            CardViewHolder.create(parent, R.layout.persons_works_card, { _, _ -> }, { view, mem ->
                mem?.let { DetailsActivity.show(view.context, it.id()) }
            })

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            // getOrNull hands bind a null for a position past the list instead of throwing.
            holder.bind(works.getOrNull(position))
        }

        override fun getItemCount() = works.size
    }

    companion object {
        const val ARG_MEMID = "arg_memid"
        const val ARG_CRAFT = "arg_craft"

        fun newInstance(personId: String, craftId: String?): PersonsWorksFragment =
            PersonsWorksFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MEMID, personId)
                    // A null craftId is stored as null and read back as null in onCreate, so no
                    // tab is preselected.
                    putString(ARG_CRAFT, craftId)
                }
            }

        /**
         * Newest premiere first; works with no premiere date sort last.
         */
        val SORT_BY_PREMIERE: Comparator<Mem> = Comparator { lhs, rhs ->
            val lsort = Helpers.premiere(lhs)?.timeInMillis ?: Long.MIN_VALUE
            // Sorting is descending: for premieres in 2019 (lhs) and 2021 (rhs) the result is
            // positive, so 2021 comes first. A missing date becomes Long.MIN_VALUE and sorts after
            // every dated work.
            val rsort = Helpers.premiere(rhs)?.timeInMillis ?: Long.MIN_VALUE
            rsort.compareTo(lsort)
        }

        /**
         * Crafts with the most works first.
         */
        val SORT_BY_LIST_SIZE: Comparator<Map.Entry<String, Map<String, Mem>>> = Comparator { lhs, rhs ->
            rhs.value.size.compareTo(lhs.value.size)
        }
    }
}
