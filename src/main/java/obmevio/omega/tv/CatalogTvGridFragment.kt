/*
 * Shows one catalog node as a five-column, paged grid of cards on TV. It reads the node, a class
 * id and a free-to-watch flag from the launching intent. onCreate parses these extras, sets the
 * title and starts loading the first page; if the node extra is missing, it logs a failure event
 * and opens BootActivity instead. Each page comes from an async "catalog" request whose result
 * nodes pass one by one through a callback, which sorts them into a reference map, the paging
 * cursor or a list of cards. That list is appended to the PaginationAdapter when the request
 * completes. Selecting a card near the end asks for the next page, and clicking a card opens
 * either another catalog grid or the video details screen.
 */
package obmevio.omega.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import obmevio.common.Analytics
import obmevio.omega.R
import obmevio.omega.model.Mem
import obmevio.omega.pages.catalog.CatalogGroupsFragment
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.widget.Background
import obmevio.omega.tv.widget.PaginationAdapter
import obmevio.omega.utils.weak

class CatalogTvGridFragment : VerticalGridSupportFragment(),
  OnItemViewSelectedListener {

  private val mBackground: Background = Background()
  /**
   * The node being shown, parsed from the ITEM extra; its "next" field is the subject that every
   * page request asks for.
   */
  private var mSelected: Mem? = null
  /**
   * Set only when the ITEM extra is present, which is also the only case where the grid and its
   * listeners that read it are created.
   */
  private lateinit var mClassId: String
  private var mFreeToWatch = false
  /**
   * Stays null until loadRows runs, so a selection event before then does nothing.
   */
  private var mRowsAdapter: PaginationAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Records whether the ITEM extra was present, which decides between the success and the
    // restart path below.
    var fine = false
    activity?.intent?.apply {
      val item = getStringExtra(CatalogTvActivity.ITEM)
      if (item != null) {
        fine = true
        mSelected = Mem.json(item)
        // When no class id is passed, a fixed default id is used.
        mClassId = getStringExtra(CatalogTvActivity.CLAZZ) ?: "GRtou1sGQr-n88G1RkVxRQ";
        mFreeToWatch = getBooleanExtra(CatalogTvActivity.FREE_TO_WATCH, false)

        setupUIElements()
        loadRows()
      }
    }
    if (fine) Analytics.logEvent("view_catalog")
    else {
      Analytics.logEvent("fail_view_catalog_restart")
      // The grid is not built in this case; the user is sent through BootActivity instead.
      startActivity(Intent(activity, BootActivity::class.java))
    }
  }

  override fun onStart() {
    super.onStart()
    mBackground.onStart(this)
  }

  override fun onStop() {
    mBackground.onStop()
    super.onStop()
  }

  override fun onDestroy() {
    mBackground.onDestroy()
    super.onDestroy()
  }

  private fun setupUIElements() {
    title = mSelected?.label() ?: ""

    activity?.let {
      searchAffordanceColor = ContextCompat.getColor(it, R.color.search_opaque)
    }
  }

  /**
   * Cards for nodes that have a "next" field, which open another grid when clicked, show their
   * label; all other cards show the rating text from CardPresenter.RATING.
   */
  fun label(): (Mem, Context) -> String {
    return { item: Mem, ctx: Context ->
      if (item.json().has("next")) item.label() else CardPresenter.RATING(
        item,
        ctx
      )
    }
  }

  fun content(): (Mem, Context) -> String {
    return { item: Mem, ctx: Context -> "" }
  }

  private fun loadRows() {
    val presenter: VerticalGridPresenter = VerticalGridPresenter(3, false)
    presenter.numberOfColumns = 5

    setupEventListeners()

    gridPresenter = presenter

    // For one specific catalog node, the cards show year and rating; every other node uses the
    // label() and content() lambdas.
    val cardPresenter: CardPresenter =
      if ("Sj38QGiGT5q-C0Rg2y0bzw" == mSelected?.id())
        CardPresenter(CardPresenter.YEAR, CardPresenter.RATING)
      else
        CardPresenter(label(), content(), true)

    // This local shadows the field, and the loading lambda below captures this local.
    val mRowsAdapter = PaginationAdapter(SinglePresenterSelector(cardPresenter))

    // Paired with startEntranceTransition in the completion callback, so the grid enters only
    // after a page of cards has been appended.
    prepareEntranceTransition()

    this.mRowsAdapter = mRowsAdapter

    adapter = mRowsAdapter
    // Run by the adapter on each doLoad; it does nothing when there is no node, and only logs when
    // the node has no "next" subject.
    mRowsAdapter.loadingProcedure = {
      mSelected?.let {
        val subject = it.json().path("next").asText(null)
        if (subject == null) {
          Log.i("Catalog", "nothing to request: ${it.json()}");
        } else {
          // A fresh reference map and card list are made for each request, so references do not
          // carry over from one page to the next.
          val skipSubs = HashMap<String, Mem>(500);
          val list = ArrayList<Mem>(500);

          // ref is read through the weak delegate; the parent label update is skipped when it
          // yields null.
          val ref by weak(this)

          // The adapter's "from" value is the paging cursor, so each request continues where the
          // previous page's "till" ended; content providers are sent only in free-to-watch mode.
          Function.async("catalog").p("house", mClassId).p("subject", subject)
            .p("details", *Mem.fullDetails()).p("from", mRowsAdapter.from).apply {
              if (mFreeToWatch) p("content-providers", Person.contentProviders());
            }
            .http(
              this,
              {
                val node = it as JsonNode

                val item = Mem.json(node)
                if (node.has("subject")) {
                  // For one specific subject, tab 0 of a parent CatalogGroupsFragment is
                  // relabelled from a reference node stored under a fixed id; this works only if
                  // that node arrived before the subject node.
                  if ("iF5fJM-DTFiF-MxMYvSfaA" == subject) {
                    skipSubs["aFAA3aH9SISO1pm0YL8U4A"]?.let { obmeVio ->
                      ref?.apply {
                        val frag = parentFragment
                        (if (frag is CatalogGroupsFragment) frag else null)?.apply {
                          label(0, obmeVio.label());
                        }
                      }
                    }
                  }
                } else if (node.has("p")) {
                  skipSubs.put(item.id(), item);
                } else if ("VU60gBKwSPWa14xQXZM96A" == item.id()) {
                  // This fixed-id node carries the cursor for the next page; if "till" is missing,
                  // "from" becomes an empty string.
                  mRowsAdapter.from = node.path("till").asText("");
                } else if (node.path("isItem").asBoolean(false)) {
                  try {
                    var myItem = node as ObjectNode;
                    // Items whose "next" is that same special subject, and items labelled "1", get
                    // no card.
                    if ("iF5fJM-DTFiF-MxMYvSfaA" != myItem.path("next").asText("")) {
                      if ("1" != item.label()) {
                        // When an item wraps a nested object under this key, the nested object
                        // becomes the card; the outer value of the other key is copied in first so
                        // that it is kept.
                        if (myItem.has("aRCfIBjVTvGU8MqqKbSshw")) {
                          val inner =
                            myItem.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode;

                          if (myItem.has("J_idf4PaR7WBF8v-z2zaxA"))
                            inner.put(
                              "J_idf4PaR7WBF8v-z2zaxA",
                              myItem.get("J_idf4PaR7WBF8v-z2zaxA")
                            );

                          myItem = inner;
                        }

                        list.add(Mem(myItem));
                      }
                    }
                  } catch (e: Exception) {
                    // A failed cast drops only this item; the rest of the page still loads.
                    Log.e("Catalog", "" + e.message, e);
                  }

                }
                null
              },
              {
                // Appends the whole page after the adapter's current last index, then tells the
                // adapter that loading has finished.
                mRowsAdapter.addAll(mRowsAdapter.size(), list);
                startEntranceTransition();
                mRowsAdapter.onLoaded();
              },
              {
                mRowsAdapter.onError(it);
              }
            );
        }
      }
    }
    mRowsAdapter.doLoad()
  }

  private fun setupEventListeners() {
    setOnSearchClickedListener(View.OnClickListener {
      activity?.apply {
        startActivity(Intent(this, SearchActivity::class.java))
      }
    })

    onItemViewClickedListener = ItemViewClickedListener()
    setOnItemViewSelectedListener(this)
  }

  override fun onItemSelected(
    itemViewHolder: Presenter.ViewHolder?,
    item: Any?,
    rowViewHolder: RowPresenter.ViewHolder?,
    row: Row?
  ) {
    // load the next page when the selection gets close to the end
    mRowsAdapter?.apply {
      // Example: with 40 cards, selecting index 32 leaves 8 remaining, which is under 10, so
      // doLoad is called.
      if (size() - indexOf(item) < 10) doLoad();
    }
  }

  private inner class ItemViewClickedListener : OnItemViewClickedListener {
    override fun onItemClicked(
      itemViewHolder: Presenter.ViewHolder,
      item: Any,
      rowViewHolder: RowPresenter.ViewHolder?,
      row: Row?
    ) {

      val activity = activity
      if (activity != null) {
        if (item is Mem) {
          // Nodes with "next" open a nested catalog grid that keeps the same class id and
          // free-to-watch flag.
          if (item.json().has("next")) {
            val intent = Intent(activity, CatalogTvActivity::class.java);
            intent.putExtra(CatalogTvActivity.ITEM, item.toJson())
            intent.putExtra(CatalogTvActivity.CLAZZ, mClassId)
            intent.putExtra(CatalogTvActivity.FREE_TO_WATCH, mFreeToWatch)

            activity.startActivity(intent)
          } else {
            val intent = Intent(this@CatalogTvGridFragment.activity, VideoDetailsActivity::class.java)
            intent.putExtra("Item", item.toJson())

            // The card's image is shared with the details screen as "hero"; this assumes every
            // clicked card view is an ImageCardView.
            val bundle = ActivityOptionsCompat
              .makeSceneTransitionAnimation(
                activity, (itemViewHolder.view as ImageCardView)
                  .mainImageView, "hero"
              ).toBundle()
            activity.startActivity(intent, bundle)
          }
        } else if (item is String) {
          // String items are treated as messages: text containing "Error Fragment" opens the error
          // screen, and any other text is shown as a toast.
          if (item.contains("Error Fragment")) {
            activity.startActivity(Intent(activity, BrowseErrorActivity::class.java))
          } else {
            Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
          }
        }
      }
    }
  }
}
