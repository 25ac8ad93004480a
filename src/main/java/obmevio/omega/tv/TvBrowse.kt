/*
 * Builds a Leanback browse screen whose left-hand headers list sections and page rows, each page
 * row standing for a content fragment. Rows depend on two account checks: free video content adds
 * live and latest sections, and a non-anonymous user gets wish-list and personal movie and serial
 * sections. onCreate sets colours, builds the rows and installs listeners, then onActivityCreated
 * picks the initially selected row by a fixed index. The Background helper follows the fragment's
 * start, stop and destroy callbacks, and item clicks either open details, open an error screen or
 * show a toast.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SectionRow
import obmevio.omega.R
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.widget.Background

class TvBrowse : BrowseSupportFragment() {

    /**
     * Helper driven only through the lifecycle callbacks below: started in onStart, stopped in
     * onStop, released in onDestroy.
     */
    private val mBackground: Background = Background()

    init {
        // Registered in the initializer so the mapping exists before any row is built or selected;
        // every MyPageRow added in loadRows is turned into its content fragment through this
        // factory.
        mainFragmentRegistry.registerFragment(MyPageRow::class.java, MyFragmentFactory())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // UI setup runs before loadRows, which also installs the search and click listeners.
        setupUIElements()
        loadRows()

        TvUtils.updateRecommendations(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These indexes point into the adapter built in loadRows, and both land on the
        // releases_movie row. With free content that row comes after 11 entries: a divider, live
        // section, two channels, latest section, four streams, a divider and the big_screen
        // section. Without free content only a divider and the big_screen section precede it, so
        // it is index 2. Adding or removing rows above it moves the target.
        if (Person.haveFreeVideoContent()) {
            setSelectedPosition(11, false)
        } else {
            setSelectedPosition(2, false)
        }

    }

    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment {
        // The custom headers fragment is given a reference back to this browse fragment before
        // Leanback uses it.
        val fragment = TvHeadersSupportFragment()
        fragment.browse = this
        return fragment
    }

    override fun onStart() {
        super.onStart()
        mBackground.onStart(this)
    }

    override fun onStop() {
        // The background helper is stopped and released before the superclass runs its own
        // teardown.
        mBackground.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mBackground.onDestroy()
        super.onDestroy()
    }

    private fun setupUIElements() {
        title = "Filmhouse.example"
        // Headers stay visible, and Back moves focus from the content back to the headers.
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
        setHeadersTransitionOnBackEnabled(true)

        // When the fragment has no activity, both colours are skipped and the defaults remain.
        activity?.let { activity ->
            // set fastLane (or headers) background color
            brandColor = ContextCompat.getColor(activity, R.color.fastlane_background)

            // set search icon color
            searchAffordanceColor = ContextCompat.getColor(activity, R.color.search_opaque)
        }
    }

    /**
     * Rows are added in display order, and header ids go up in hundreds per section: 100 live, 200
     * latest, 120 big screen, 290 wishes, 300 my movies, 350 my serials, 400 and 500 catalogs, 601
     * settings. Each page row takes a header, a second string and a lambda that builds its
     * fragment.
     */
    private fun loadRows() {
        setupEventListeners()

        val listRowAdapter = ArrayObjectAdapter(ListRowPresenter())

        // The check is the same one used in onActivityCreated, so the row count before
        // releases_movie matches the selected index.
        if (Person.haveFreeVideoContent()) {

            listRowAdapter.add(DividerRow())
            listRowAdapter.add(SectionRow(HeaderItem(100, getString(R.string.live_channels))))

            listRowAdapter.add(MyPageRow(HeaderItem(101, getString(R.string.tv_channels)), getString(R.string.tv_channels)) {
                TVChannelsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(102, getString(R.string.radio_channels)), getString(R.string.radio_channels)) {
                RadioChannelsFragment()
            })

            listRowAdapter.add(SectionRow(HeaderItem(200, getString(R.string.latest))))

            listRowAdapter.add(MyPageRow(HeaderItem(201, getString(R.string.show)), getString(R.string.show)) {
                TVShowStreamsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(202, getString(R.string.documentary)), getString(R.string.documentary)) {
                DocumentaryStreamsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(203, getString(R.string.authors_channels)), getString(R.string.authors_channels)) {
                AuthorsChannelsStreamsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(204, getString(R.string.news)), getString(R.string.news)) {
                NewsChannelStreamsFragment()
            })
        }

        listRowAdapter.add(DividerRow())
        listRowAdapter.add(SectionRow(HeaderItem(120, getString(R.string.big_screen))))

        listRowAdapter.add(MyPageRow(HeaderItem(121, getString(R.string.releases_movie)), getString(R.string.releases_movie)) {
            ReleasesFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(122, getString(R.string.in_theaters)), getString(R.string.in_theaters)) {
            PremiereFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(123, getString(R.string.new_seasons)), getString(R.string.new_seasons)) {
            SerialsReleasesFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(124, getString(R.string.new_serials)), getString(R.string.new_serials)) {
            NewSerialsReleasesFragment()
        })

        // Personal sections are only built for a non-anonymous user, so anonymous users go
        // straight from big screen to the catalogs.
        if (!Person.isAnonymous()) {
            listRowAdapter.add(DividerRow())
            listRowAdapter.add(SectionRow(HeaderItem(290, getString(R.string.wishes))))

            // Here the header text and the second string differ: the header reads movies or
            // serials, while both rows pass the wishes string.
            listRowAdapter.add(MyPageRow(HeaderItem(291, getString(R.string.movies)), getString(R.string.wishes)) {
                WishesMoviesFragment()
            })
            listRowAdapter.add(MyPageRow(HeaderItem(292, getString(R.string.serials)), getString(R.string.wishes)) {
                WishesSerialsFragment()
            })

            listRowAdapter.add(DividerRow())
            listRowAdapter.add(SectionRow(HeaderItem(300, getString(R.string.my_movies))))

            listRowAdapter.add(MyPageRow(HeaderItem(301, getString(R.string.oracle)), getString(R.string.oracle)) {
                OracleMoviesFragment()
            })

            // WishesMoviesFragment is built both here and under header 291, and
            // WishesSerialsFragment likewise under 292 and 352.
            listRowAdapter.add(MyPageRow(HeaderItem(302, getString(R.string.wishes)), getString(R.string.wishes)) {
                WishesMoviesFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(303, getString(R.string.library)), getString(R.string.library)) {
                LibraryMoviesFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(304, getString(R.string.tapped)), getString(R.string.tapped)) {
                TappedMoviesFragment()
            })

            listRowAdapter.add(DividerRow())
            listRowAdapter.add(SectionRow(HeaderItem(350, getString(R.string.my_serials))))

            listRowAdapter.add(MyPageRow(HeaderItem(351, getString(R.string.oracle)), getString(R.string.oracle)) {
                OracleSerialsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(352, getString(R.string.wishes)), getString(R.string.wishes)) {
                WishesSerialsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(353, getString(R.string.library)), getString(R.string.library)) {
                LibrarySerialsFragment()
            })

            listRowAdapter.add(MyPageRow(HeaderItem(354, getString(R.string.tapped)), getString(R.string.tapped)) {
                TappedSerialsFragment()
            })
        }

        listRowAdapter.add(DividerRow())
        listRowAdapter.add(SectionRow(HeaderItem(400, getString(R.string.movies_catalog))))

        // Catalog rows use a short header label but pass a longer, catalog-specific string as the
        // second argument.
        listRowAdapter.add(MyPageRow(HeaderItem(401, getString(R.string.by_years)), getString(R.string.movies_by_years)) {
            FilmsByYearsFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(402, getString(R.string.by_countries)), getString(R.string.movies_by_countries)) {
            FilmsByCountriesFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(403, getString(R.string.by_genres)), getString(R.string.movies_by_genres)) {
            FilmsByGenresFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(404, getString(R.string.bestsellers)), getString(R.string.bestsellers_movies)) {
            BestFilmsFragment()
        })

        listRowAdapter.add(DividerRow())
        listRowAdapter.add(SectionRow(HeaderItem(500, getString(R.string.serials_catalog))))

        listRowAdapter.add(MyPageRow(HeaderItem(501, getString(R.string.by_years)), getString(R.string.serials_by_years)) {
            SerialsByYearsFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(502, getString(R.string.by_countries)), getString(R.string.serials_by_countries)) {
            SerialsByCountriesFragment()
        })

        listRowAdapter.add(MyPageRow(HeaderItem(503, getString(R.string.bestsellers)), getString(R.string.bestsellers_serials)) {
            BestSerialsFragment()
        })

        listRowAdapter.add(DividerRow())
        // Settings follows a divider with no section header of its own.
        listRowAdapter.add(MyPageRow(HeaderItem(601, getString(R.string.settings)), getString(R.string.settings)) {
            SettingsPageFragment()
        })

        // The adapter is assigned only once every row has been added.
        adapter = listRowAdapter
    }

    private fun setupEventListeners() {
        // The labelled lambda returns early when the fragment is detached, so no search screen is
        // started without an activity.
        setOnSearchClickedListener(SearchListener@ { val activity = activity ?: return@SearchListener
            val intent = Intent(activity, SearchActivity::class.java)
            activity.startActivity(intent)
        })

        onItemViewClickedListener = ItemViewClickedListener()
    }

    /**
     * An inner class, so it can read the fragment's current activity when a click arrives.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder, row: Row) {

            // Clicks that arrive while detached are ignored.
            val activity = activity ?: return

            if (item is Mem) {

                // The cast assumes the clicked card's view is an ImageCardView; its main image
                // view is passed to the details screen along with the item.
                VideoDetailsActivity.start(
                        activity,
                        item,
                        (itemViewHolder.view as ImageCardView).mainImageView)

            } else if (item is String) {

                // Any string containing "Error Fragment" opens the error activity; every other
                // string is only shown as a short toast, and items of other types do nothing.
                if (item.contains("Error Fragment")) {
                    activity.startActivity(Intent(activity, BrowseErrorActivity::class.java))
                } else {
                    Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
