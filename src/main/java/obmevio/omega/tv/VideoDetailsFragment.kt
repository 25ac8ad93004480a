/*
 * Shows the details screen for one item whose JSON arrives in the launching intent under "Item".
 * onCreate builds the item holder, a presenter selector and the single row adapter, adds the
 * overview row with its poster, requests related persons and then starts a details load. That load
 * merges the fetched fields into the shared mSelectedMovie.mem and rebuilds the action buttons. It
 * then fetches the perception list, which decides which perception buttons stay or get added.
 * Click handlers send perception, time, lock and trash requests through Function.async, each
 * passing a weak reference and, where used, the click timestamp to a consumer.
 */
package obmevio.omega.tv

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.bumptech.glide.Glide
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.common.Analytics
import obmevio.omega.Json
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.Action
import obmevio.omega.tv.presenter.ActionPresenterSelector
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.tv.presenter.VideoPresenter
import obmevio.omega.tv.utils.Videos
import obmevio.omega.tv.widget.Background
import obmevio.omega.tv.widget.MyFullWidthDetailsOverviewRowPresenter
import obmevio.omega.utils.Holder
import obmevio.omega.utils.Logs
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.weak

/**
 * Leanback details fragment. Most state fields are internal, so the listener and consumer objects
 * it creates in this module can read and update them.
 */
class VideoDetailsFragment : DetailsSupportFragment() {
  /**
   * Driven by onStart, onStop and onDestroy below, always in that lifecycle order.
   */
  private val mBackground = Background()
  private var mDetailsPresenter: MyFullWidthDetailsOverviewRowPresenter? = null
  private lateinit var mPresenterSelector: ClassPresenterSelector
  /**
   * Holder whose mem is set from the intent in onCreate and later enriched by load(); almost every
   * method reads it and does nothing when mem is null.
   */
  internal var mSelectedMovie = ObmeVio()
  internal var detailsRow: DetailsOverviewRow? = null
  internal var mActionAdapter: ArrayObjectAdapter? = null
  internal lateinit var mAdapter: ArrayObjectAdapter
  /**
   * Fallback list that setupPerceptionActions uses when it is called without an array.
   */
  internal var mPerceptions: JsonNode? = null
  /**
   * Sent as the "when" parameter by both perception_set requests, in clickPerception and in
   * clickTrash.
   */
  internal var whenItWas: String? = null
  /**
   * Stays -1 until a click; clickPerception and clickTrash set it to the current millis and hand
   * that captured value to their consumer.
   */
  var timestamp = -1L
  /**
   * Set by clickLock and also by clickTrash, where it takes the same value as timestamp.
   */
  internal var lockTimestamp = -1L
  /**
   * Last lock state stored by locked(); clickLock requests the opposite of this value.
   */
  private var isLocked = false

  /**
   * If the "Item" extra is missing, the fragment only logs and starts TvActivity, so no adapter is
   * ever set. A mem that fails to parse still lets setup continue, but each setup step skips its
   * work on a null mem.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val activity = this.activity
    val intent = activity?.intent
    val item = intent?.getStringExtra("Item")
    if (item == null || intent == null) {
      Analytics.logEvent("fail_view_details_restart")
      startActivity(Intent(getActivity(), TvActivity::class.java))
    } else {
      mSelectedMovie.mem = Mem.json(item)
      val mem = mSelectedMovie.mem
      if (mem == null) {
        Analytics.logEvent("fail_view_details")
      } else {
        Analytics.logEvent("view_details", mem.id())
      }
      // getIntExtra falls back to NO_NOTIFICATION (-1), and that value cancels nothing.
      removeNotification(intent.getIntExtra("NotificationId", NO_NOTIFICATION))
      // The selector must exist before setupDetailsOverviewRowPresenter registers into it, and
      // mAdapter must exist before setupDetailsOverviewRow adds the row to it.
      mPresenterSelector = ClassPresenterSelector()
      mPresenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())
      mAdapter = ArrayObjectAdapter(mPresenterSelector)
      setupDetailsOverviewRow()
      setupDetailsOverviewRowPresenter()
      setupRelatedPersonsListRow()
      adapter = mAdapter
      onItemViewClickedListener = ItemViewClickedListener()
      // Runs after the adapter is attached, so the refresh in load's completion acts on the
      // adapter on screen.
      load()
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

  /**
   * Looks up the service through the activity; a detached fragment or a service of another type
   * cancels nothing.
   */
  private fun removeNotification(notificationId: Int) {
    if (notificationId != NO_NOTIFICATION) {
      val activity = this.activity
      val service = activity?.getSystemService(Context.NOTIFICATION_SERVICE)
      (service as? NotificationManager)?.cancel(notificationId)
    }
  }

  /**
   * A null intent or a detached fragment does nothing. A RuntimeException from startActivity, such
   * as a missing handler, is logged instead of crashing.
   */
  private fun launchIntent(intent: Intent?) {
    if (intent != null) {
      try {
        val context = context
        if (context != null) {
          context.startActivity(intent)
        }
      } catch (e: RuntimeException) {
        Log.e(TAG, "Failed launch activity: $intent", e)
      }
    }
  }

  /**
   * Shows a short toast with the returned data for every result, whatever the request or result
   * code.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    val context = context
    if (context != null) {
      Toast.makeText(context, "onActivityResult $data", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Asks for the Mem.fullDetails keys without cache. The processor merges each object node into
   * the current mem, and the consumer runs afterwards. Without an id, nothing is loaded and no
   * actions ever appear.
   */
  private fun load() {
    val id = mSelectedMovie.mem?.id()
    if (id != null) {
      Function.async("details")
        .p("ref", id)
        .p("keys", *Mem.fullDetails())
        .p("record", true)
        .httpNoCache(this, Processor {
          // Nodes that are not JSON objects are skipped.
          if (it is ObjectNode) {
            mSelectedMovie.mem?.join(it)
          }
        }, Consumer {
          // Actions must be built before loadPerceptions, because setupPerceptionActions returns
          // without changes while mActionAdapter is null.
          setupDetailsOverviewRowActions()
          detailsRow?.setItem(mSelectedMovie)
          refresh(mAdapter, detailsRow)
          loadPerceptions()
        }, LoadErrorConsumer)
    }
  }

  /**
   * Adds the overview row only when both mem and activity exist; otherwise detailsRow stays null
   * and every later detailsRow?. call is skipped.
   */
  private fun setupDetailsOverviewRow() {
    val mem = mSelectedMovie.mem
    if (mem != null) {
      val activity = this.activity
      if (activity != null) {
        val row = DetailsOverviewRow(mSelectedMovie)
        row.setItem(mSelectedMovie)
        detailsRow = row
        // Poster size in pixels; for example, 280×400 dp at density 2.0 gives 560×800 px for the
        // Glide target.
        val width = convertDpToPixel(activity, POSTER_WIDTH)
        val height = convertDpToPixel(activity, POSTER_HEIGHT)
        Glide.with(activity)
          .load(mem.visualBig())
          .into(DrawableRowTarget(row, width, height, width, height))
  
        mAdapter.add(row)
      }
    }
  }

  /**
   * Builds a new adapter on every call and replaces mActionAdapter, so perception actions added to
   * the previous adapter are gone until setupPerceptionActions runs again.
   */
  private fun setupDetailsOverviewRowActions() {
    val mActionAdapter = ArrayObjectAdapter()
    mActionAdapter.setPresenterSelector(ActionPresenterSelector())
    if (mSelectedMovie.mem?.string("gjXAUEZGRfCAJWKC3nbcPQ") != null) {
      mActionAdapter.add(Action(ACTION_WATCH_TRAILER, "", getString(R.string.trailer)))
    }
    // A where-to-watch action is always added; only its label depends on whether a YouTube id was
    // found.
    var hasYouTubeLink = false
    if (Videos.firstId(mSelectedMovie.mem, "aMTe2jAyT2a24PtlVUTmSw") != null) {
      hasYouTubeLink = true
      mActionAdapter.add(Action(ACTION_WATCH_YT, getString(R.string.watch), getString(R.string.onYouTube)))
    }
    if (hasYouTubeLink) {
      mActionAdapter.add(Action(ACTION_SEARCH_WHERE_TO_WATCH, "", getString(R.string.other_places_to_watch)))
    } else {
      mActionAdapter.add(Action(ACTION_SEARCH_WHERE_TO_WATCH, "", getString(R.string.where_to_watch)))
    }
    this.mActionAdapter = mActionAdapter
    detailsRow?.setActionsAdapter(mActionAdapter)
  }

  /**
   * If both the argument and mPerceptions are null, nothing changes. Map keys are perception ids,
   * and a duplicate id keeps the last Mem.
   */
  internal fun setupPerceptionActions(array: JsonNode? = null) {
    var array = array
    if (array == null) {
      array = mPerceptions
    }
    if (array != null) {
      val map = HashMap<String, Mem>()
      for (jsonNode in array) {
        val mem = Mem.of(jsonNode)
        map[mem.id()] = mem
      }
      val mActionAdapter = this.mActionAdapter
      if (mActionAdapter != null) {
        val moviePerceptions = mSelectedMovie.mem
        if (moviePerceptions != null) {
          // Each value records whether an existing action with that id may stay in the adapter:
          // true keeps it, false removes it.
          val availableMap = LinkedHashMap<Long, Boolean>()
          availableMap[ACTION_REWATCH] = false
          availableMap[ACTION_WISH] = false
          availableMap[ACTION_WISH_PLUS] = false
          availableMap[ACTION_WISH_MINUS] = false
          var basicAction: Action? = null
          val perception = moviePerceptions.perception()
          // Seen branch: only rewatch is allowed. Its label falls back to "rewatch" when the map
          // lacks the entry, and it is selected from a boolean field on the movie that defaults to
          // false.
          if (perception != null && C.inSeen().contains(perception)) {
            basicAction = Action(ACTION_REWATCH,
                map["hHb2SovsQdWSRyJ6MD23Dw"]?.label() ?: "rewatch")
            basicAction.isSelected = moviePerceptions.json()
                .path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
            availableMap[ACTION_REWATCH] = true
          } else {
            // Wish branch: the three wish actions are allowed. The base Mem is the current
            // perception when it is a wish perception, otherwise a fixed default id. If neither is
            // in the map, basicAction stays null and nothing is added.
            val wishMem = when {
                perception != null && C.inWish().contains(perception) -> map[perception]
                else -> map["fWXaAzeYSUKsO1BAy9Vzlg"]
            }
            availableMap[ACTION_WISH] = true
            availableMap[ACTION_WISH_PLUS] = true
            availableMap[ACTION_WISH_MINUS] = true
            if (wishMem != null) {
                basicAction = Action(ACTION_WISH,
                    "",
                    wishMem.label())
              basicAction.memId = wishMem.id()
              basicAction.map = map
            }
          }
          val toRemove = ArrayList<Action>()

          var empty = true
          // Example: a movie that became seen while the adapter still holds the three wish
          // buttons. All three are marked for removal, empty stays true, and rewatch is added
          // below. A second call in the same state finds its allowed buttons present, sets empty
          // to false and adds nothing, so buttons are not duplicated.
          for (i in 0 until mActionAdapter.size()) {
            val item = mActionAdapter[i]
            if (item is Action && availableMap.containsKey(item.getId())) {
              val enabled = availableMap[item.getId()] as Boolean
              if (enabled) {
                empty = false
              } else { // not enabled
                toRemove.add(item)
              }
            }
          }
          // Removal waits until the indexed scan above is done, so the indices it walks do not
          // shift.
          for (r in toRemove) {
            mActionAdapter.remove(r)
          }
          if (empty && basicAction != null) {
            // In the wish case, basicAction only signals that something may be added. Up to three
            // buttons go in, in plus, wish, minus order, each only if its id is in the map, and
            // the one equal to the current perception is selected.
            if (basicAction.id == ACTION_WISH) {
              val wtnWishPerceptions = listOf(
                  ACTION_WISH_PLUS to "nGyFh_IiQlqEGHtm_Z-88Q",
                  ACTION_WISH to "fWXaAzeYSUKsO1BAy9Vzlg",
                  ACTION_WISH_MINUS to "YG2-M-QURmeybNoqjq0PBw")
              for ((actionId, perceptionId) in wtnWishPerceptions) {
                val wtnWishMem = map[perceptionId]
                if (wtnWishMem != null) {
                  val action = Action(actionId,
                      "",
                      wtnWishMem.label())
                  action.memId = wtnWishMem.id()
                  action.isSelected = perception == perceptionId
                  action.map = map
                  mActionAdapter.add(action)
                }
              }
            } else {
              mActionAdapter.add(basicAction)
            }
          }
          // Refresh the overview row so the changed actions are shown.
          refresh(mAdapter, detailsRow)
        }
      }
    }
  }

  /**
   * When the activity is gone, no presenter is registered and overview rows have nothing to render
   * them. "hero" is the shared element name that the enter transition looks for.
   */
  private fun setupDetailsOverviewRowPresenter() {
    val activity = this.activity
    if (activity != null) {
      val presenter = MyFullWidthDetailsOverviewRowPresenter(
          VideoDetailsDescriptionPresenter(), DetailsOverviewLogoPresenter())
      presenter.setActionsBackgroundColor(ContextCompat.getColor(activity, R.color.dark))
      presenter.setBackgroundColor(ContextCompat.getColor(activity, R.color.background))
      val sharedElementHelper = FullWidthDetailsOverviewSharedElementHelper()
      sharedElementHelper.setSharedElementEnterTransition(activity, "hero")
      presenter.setListener(sharedElementHelper)
      presenter.setParticipatingEntranceTransition(true)
      // The action listener gets this fragment, which it can reach through the internal members
      // above.
      presenter.setOnActionClickedListener(OverviewActionListener(this@VideoDetailsFragment, activity))
      mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, presenter)
      mDetailsPresenter = presenter
    }
  }

  /**
   * Acts only on Mem items. A MyListRow supplies its memId as the craft, and the item view is
   * expected to be an ImageCardView so its image can serve as the shared element.
   */
  private inner class ItemViewClickedListener : OnItemViewClickedListener {
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder, row: Row) {
      if (item is Mem) {
        onClick(item, (row as? MyListRow)?.memId, (((itemViewHolder?.view) as ImageCardView).mainImageView))
      }
    }
  }

  /**
   * Ignored when perceptionId is null, equals the current perception, or craft is not this movie's
   * id. Except for the rewatch id, the holder is marked as selecting before any request goes out.
   * An anonymous non-test user gets the auth screen instead, though the local selection and
   * timestamp have already changed.
   */
  internal fun clickPerception(craft: String?, perceptionId: String?, showDialog: Boolean = false, callback: (String) -> Unit) {
    if (perceptionId != null) {
      val movie = mSelectedMovie.mem
      if (movie != null && movie.perception() != perceptionId && movie.id() == craft) {
        if (perceptionId != "hHb2SovsQdWSRyJ6MD23Dw") {
          mSelectedMovie.selecting("hd1OgVEIT4mm4H-8dbx_mw", perceptionId)
        }
        timestamp = System.currentTimeMillis()
        val _timestamp = timestamp
        // Shared by the processor and the consumer of this one request.
        val watchdog = Holder.create<JsonNode>()
        val activityRef = weak(this)
        val activity = activity
        if (activity != null) {
          if (Person.isAnonymous() && !Person.isTest(activity.contentResolver)) {
            AuthActivity.show(activity)
          } else {
            Function.async("perception_set")
                .p("subject", craft)
                .p("perception", perceptionId)
                .p("when", whenItWas)
                .p("force", showDialog)
                .httpWithClearCache(this, ClickPerceptionNodeProcessor(watchdog),
                    ClickPerceptionConsumer(activityRef, _timestamp, perceptionId, callback, watchdog),
                    ClickPerceptionErrorConsumer)
          }
        }
      }
    }
  }

  /**
   * Sends the answered time with the chosen when-id. No timestamp is captured, so every response
   * reaches ClickAnswerSelectConsumer.
   */
  internal fun clickAnswer(whenMem: Mem, time: String?) {
    val movie = mSelectedMovie.mem
    if (movie != null) {
      val activityRef = weak(this)
      Function.async("perception_when")
          .p("subject", movie.id())
          .p("time", time)
          .p("when", whenMem.id())
          .httpNoCache(this, ClickAnswerNodeProcessor,
              ClickAnswerSelectConsumer(activityRef, whenMem),
              ClickAnswerErrorConsumer)
    }
  }

  /**
   * Stores the state, swaps the lock icon and passes the updated item through
   * mSelectedMovie.update.
   */
  internal fun locked(item: TagIconItem, state: Boolean) {
    this.isLocked = state
    item.drawable = if (state) R.drawable.ic_lock_24dp else R.drawable.ic_lock_open_24dp
    mSelectedMovie.update(item)
  }

  /**
   * isLocked is not changed here. The consumer receives the requested value, and the stored state
   * changes only when locked() runs.
   */
  internal fun clickLock(subject: String?, item: TagIconItem) {
    this.lockTimestamp = System.currentTimeMillis()
    val _timestamp = lockTimestamp
    val value = !isLocked
    val activityRef = weak(this)
    Function.async("perception_security")
        .p("object", subject)
        .p("lock", value)
        .httpWithClearCache(this, ClickLockNodeProcessor,
            ClickLockStateConsumer(activityRef, _timestamp, item, value),
            ClickLockErrorConsumer)
  }

  /**
   * Sends a fixed perception id for the subject and gives both timestamps the same new value, so
   * the consumer's captured value matches each of them.
   */
  @Suppress("UNUSED_PARAMETER")
  internal fun clickTrash(subject: String?, lock: TagIconItem, trash: TagIconItem) {
    this.timestamp = System.currentTimeMillis()
    this.lockTimestamp = timestamp
    val _timestamp = timestamp
    val activityRef = weak(this)
    Function.async("perception_set")
        .p("subject", subject)
        .p("perception", "f-349JdnSjCgmJeiPVMpBQ")
        .p("when", whenItWas)
        .httpWithClearCache(this, ClickTrashNodeProcessor,
            ClickTrashConsumer(activityRef, _timestamp, lock),
            ClickTrashErrorConsumer)
  }

  /**
   * Lists entries for the movie's class in a fixed context; unlike load, this request uses the
   * plain http call.
   */
  private fun loadPerceptions() {
    val activityRef = weak(this)
    val movie = mSelectedMovie.mem
    if (movie != null) {
      Function.async("list2")
          .p("ref", movie.clazz())
          .p("context", "hd1OgVEIT4mm4H-8dbx_mw")
          .http(this, LoadPerceptionsSelector,
              LoadPerceptionsConsumer(this@VideoDetailsFragment, activityRef, movie),
              LoadPerceptionsErrorConsumer)
    }
  }

  /**
   * Reads a serialized JSON string from the movie, parses it and returns the first entry under
   * providerId's "deeplinks" that Uri.parse accepts. A missing field, a parse error or a
   * non-object result yields null.
   */
  internal fun deep(providerId: String?): Uri? {
    val movie = mSelectedMovie.mem
    if (movie != null) {
      val metaStr = movie.string("2EQcwQHmQMWWr1ApR-UhoA")
      if (metaStr != null) {
        try {
          val meta = Json.unserialize(metaStr) as ObjectNode?
          if (meta != null) {
            // The per-element try means an entry that throws is logged and the next entry is
            // tried.
            for (deepNode in meta.path(providerId).path("deeplinks")) try {
              return Uri.parse(deepNode.asText())
            } catch (e: Exception) {
              Logs.e(this, e)
            }
          }
        } catch (e: Exception) {
          // pass
        }
      }
    }
    return null
  }

  /**
   * The prefix is the video node's "ID" text, or the movie id when that node is absent. The start
   * date depends on the video node's class. The processor fills items, grouped by header, and
   * refMap.
   */
  internal fun processVideos() {
    val movie = mSelectedMovie.mem
    if (movie != null) {
      val video = movie.json().path("aRCfIBjVTvGU8MqqKbSshw")
      val prefix = video.path("ID").asText(movie.id())
      if (prefix != null) {
        val mem = Mem(video)
        val fromDate = if (mem.isClass(*arrayOf("1KYnozBqSBSvGBH5BbT87A"))) "YysgDNgZS36md-LaMcW6Qg" else "AAAAAAAAAAAAAAAAAAAAAA"
        val refMap = HashMap<String, Mem>(500)
        val items = LinkedHashMap<String, MutableList<Mem>>()
        val activityRef = WeakRef(this)
        Function.async("index-stream")
            .p("index_id", "A9kst1KHT2iVPt-0DKHwuw")
            .p("prefix", prefix, Person.language())
            .p("from_date", fromDate)
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("details", "6ZihyIJQQ02C_lbKklrVSw", "hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ",
                "wpokcQiMQPG0C3JPiFTCQg", "RjutpCrFSYaYnPXBr-8afg", "uML2K8s1R5K5TTZswelsXQ")
            .http(this, ProcessVideosProcessor(refMap, fromDate, activityRef, items),
                Consumer {
                  // Appends one ListRow per group, in the order the groups were first filled,
                  // after any rows already present; every header gets id 0.
                  if (!items.isEmpty()) {
                      for (row in items) {
                        val listRowAdapter = ArrayObjectAdapter(VideoPresenter(CardPresenter.LABEL))
                        listRowAdapter.addAll(listRowAdapter.size(), row.value)
                        val header = HeaderItem(0, row.key)
                        mAdapter.add(ListRow(header, listRowAdapter))
                      }
                  }
                }, ProcessVideosErrorConsumer)
      }
    }
  }

  /**
   * The processor fills cards. A "similar" row is appended only when at least one card arrived.
   */
  private fun setupRelatedMoviesListRow() {
    val movie = mSelectedMovie.mem
    if (movie != null) {
      val ref = movie.id()
      if (ref != null) {
        val refMap = HashMap<String, Mem>()
        val cards = ArrayList<Mem>(500)
        val activityRef = weak(this)
        Function.async("similar")
            .p("subject", ref)
            .p("details", *Mem.details())
            .httpNoCache(this, RelatedMoviesProcessor(refMap, activityRef, cards),
                Consumer {
                  val listRowAdapter = ArrayObjectAdapter(
                      CardPresenter(CardPresenter.YEAR, CardPresenter.RATING))
                  if (!cards.isEmpty()) {
                    listRowAdapter.addAll(listRowAdapter.size(), cards)
                    val header = HeaderItem(0, getString(R.string.similar))
                    mAdapter.add(ListRow(header, listRowAdapter))
                  }
                }, RelatedMoviesErrorConsumer)
      }
    }
  }

  /**
   * The stream mixes reference nodes (those with "p"), which go into refMap, and group nodes
   * without "works", which are keyed by "what". A group can resolve only ids whose reference nodes
   * came earlier; later ids are dropped by resolve.
   */
  private fun setupRelatedPersonsListRow() {
    val movie = mSelectedMovie.mem
    if (movie != null) {
      val ref = movie.id()
      if (ref != null) {
        val craftOrder = listOf(
            "vKA_JCRKT7-fTFOvsz_7Kg",
            "haeeb709TV-7RGLxtdOpbA",
            "poSMIZNsTVyhHweKgQ02IQ")
        val refMap = HashMap<String, Mem>()
        val personsMap = HashMap<String, MutableList<Mem>>()
        val activityRef = weak(this)
        Function.async("relations")
            .p("subject", ref)
            .p("details", "854zYzvaR5SC0MUUtQFN5g", "SeBoOFVlTXWzqIWlwlJWpQ", "MDIkpRjiTOmHCRw-ayBeKw",
                "J_idf4PaR7WBF8v-z2zaxA", "6ZihyIJQQ02C_lbKklrVSw")
            .http(this, Processor { data ->
              val mem = Mem.json(data)
              if (data.has("p")) {
                refMap[mem.id()] = mem
              } else if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
              } else if (!data.has("works")) {
                // The LinkedHashSet keeps the first-seen order and drops repeats. For the third
                // craft in craftOrder, only the first field is used.
                val what = data.path("what").asText()
                val collection = LinkedHashSet<Mem>(20)
                resolve(refMap, data.path("hrMMsqCxT4qJUx4amNjb6g"), collection)
                if ("poSMIZNsTVyhHweKgQ02IQ" != what) {
                  resolve(refMap, data.path("M4Vto_MDTFiVy89eDvbIew"), collection)
                }
                // A repeated "what" replaces the group stored earlier.
                personsMap[what] = ArrayList(collection)
              }
              // The processor yields null for every node; results go only into the maps that
              // RelatedPersonsConsumer receives.
              null
            }, RelatedPersonsConsumer(this, craftOrder, personsMap, activityRef, refMap),
                RelatedPersonsErrorHandler)
      }
    }
  }

  /**
   * Each entry's "ref" is looked up in pool, with a missing ref becoming the key "". Unknown refs
   * are skipped, and each match is added as Mem.copy of its JSON with "isBest" set.
   */
  internal fun processSet(pool: MutableMap<String, Mem>, set: JsonNode, isBest: Boolean, list: MutableList<Mem>) {
    for (json in set) {
      val person = pool[json.path("ref").asText("")]
      if (person != null) {
        val copy = Mem.copy(person.json())
        copy.json().put("isBest", isBest)
        list.add(copy)
      }
    }
  }

  /**
   * Null lookups from unknown ids are skipped. Entries already in the set, by Mem's equality, keep
   * their first position.
   */
  private fun resolve(pool: Map<String, Mem>, items: JsonNode, set: LinkedHashSet<Mem>) {
    val list = ArrayList<Mem?>()
    for (json in items) {
      list.add(pool[json.asText()])
    }
    for (mem in list) {
      if (mem != null) {
        set.add(mem)
      }
    }
  }

  /**
   * For example, 280 dp at density 1.5 gives round(420.0) = 420 px.
   */
  private fun convertDpToPixel(context: Context, dp: Int): Int {
    val density = context.applicationContext.resources.displayMetrics.density
    return Math.round(dp.toFloat() * density)
  }

  /**
   * Dispatches on the item's class. The first class plays a video by the item's id; the second
   * class, or an empty clazz, opens the person's works with craft and image; anything else opens
   * another details screen for the item.
   */
  internal fun onClick(item: Mem, craft: String?, image: ImageView? = null) {
    val activity = this.activity
    if (activity != null) {

      if (item.isClass(*arrayOf("k3r3ULXPRWGILGbg8ikwRA"))) {
        Videos.playYT(activity, item.id(), "movie")
      } else if (item.isClass(*arrayOf("Kk_-My1oTga88aAfVPd2VQ")) || "" == item.clazz()) {
        PersonsWorksTvActivity.start(activity, item, craft, image)
      } else {
        VideoDetailsActivity.start(activity, item, image)
      }
    }
  }

  /**
   * Action ids are Long to match Action ids. MAPPING pairs perception ids with the rating action
   * ids. Poster sizes are in dp and are converted by convertDpToPixel.
   */
  companion object {
    private val TAG = "VideoDetailsFragment"
    private val ACTION_WATCH_TRAILER = 1L
    private val ACTION_SEARCH_WHERE_TO_WATCH = 2L
    private val ACTION_WATCH_SPBTV = 101L
    private val ACTION_WATCH_YT = 102L
    private val ACTION_WATCH_IVI = 103L
    private val ACTION_WATCH_MEGOGO = 104L
    private val ACTION_WISH_PLUS = 1000L
    private val ACTION_REWATCH = 1010L
    private val ACTION_WISH = 1001L
    private val ACTION_WISH_MINUS = 1002L
    private val ACTION_TRASH = 999L
    private val ACTION_GENIUS = 1101L
    private val ACTION_EXCELLENT = 1102L
    private val ACTION_GOOD = 1103L
    private val ACTION_GOOD_MINUS = 1104L
    private val ACTION_AVERAGE = 1105L
    private val ACTION_BORNING = 1106L
    private val ACTION_SEEN = 1107L
    private val NO_NOTIFICATION = -1
    private val POSTER_WIDTH = 280
    private val POSTER_HEIGHT = 400
    val MAPPING = mapOf(
        "ZsHel_uxQJif4-kYZSOPtg" to ACTION_GENIUS,
        "vvJ-DtlPQQmqNAOpianc2g" to ACTION_EXCELLENT,
        "lbZqTtXhSYiczHmQvK_a1g" to ACTION_GOOD,
        "iyALdKwoQ2-GimDhqCLhFA" to ACTION_GOOD_MINUS,
        "PHVDXVtRR-an1gR6h4qxMQ" to ACTION_AVERAGE,
        "0BjJ-5vLRwiD72TCPMlPvQ" to ACTION_BORNING,
        "iW4SqyzyTUijt6ielN55ow" to ACTION_SEEN
    )
  }
}
