/*
 * Shows the details screen for one video item on a Leanback TV interface. onCreate reads the
 * item's JSON from the launching intent and builds the overview row with a Glide-loaded poster. It
 * then registers the presenters, sets the adapter and calls load. load fetches the full details
 * and merges them into mSelectedMovie.mem, then builds the base actions, loads perceptions and
 * starts the video rows, in that order. The click methods send requests whose consumers get a weak
 * reference to the fragment. clickPerception, clickHide, clickLock and clickTrash also pass a
 * timestamp copied from the shared fields timestamp, tsHide or lockTimestamp.
 */
package obmevio.omega.tv

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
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
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.common.Analytics
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.Action
import obmevio.omega.tv.presenter.ActionPresenterSelector
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.tv.utils.Videos
import obmevio.omega.tv.widget.Background
import obmevio.omega.tv.widget.VideoItemFullWidthDetailsOverviewRowPresenter
import obmevio.omega.utils.Holder
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.weak

class VideoItemDetailsFragment : DetailsSupportFragment() {
    private val mBackground = Background()
    private var mDetailsPresenter: VideoItemFullWidthDetailsOverviewRowPresenter? = null
    /**
     * Stays null when the item has no mem or the fragment has no activity at setup, so every later
     * use goes through a null-safe call.
     */
    internal var detailsRow: DetailsOverviewRow? = null
    internal lateinit var mAdapter: ArrayObjectAdapter
    private lateinit var mPresenterSelector: ClassPresenterSelector
    /**
     * Set only by setupDetailsOverviewRowActions after the details load; setupPerceptionActions
     * returns early while it is null, so perception actions can only be added on top of the base
     * actions.
     */
    internal var mActionAdapter: ArrayObjectAdapter? = null
    /**
     * Starts empty; onCreate fills its mem from the intent, and load later joins the fetched
     * details into that same mem.
     */
    internal var mSelectedMovie: VideoItem = VideoItem()

    /**
     * Holds the last list received by loadPerceptions; setupPerceptionActions falls back to it
     * when called without an argument.
     */
    internal var mPerceptions: JsonNode? = null
    /**
     * Holds -1 until the first click. clickPerception and clickTrash overwrite it with the current
     * time and hand that value to their consumers. tsHide plays the same role for clickHide.
     */
    var timestamp: Long = -1
    var tsHide: Long = -1
    /**
     * Written by clickLock and also by clickTrash, which gives both fields the same value.
     */
    internal var lockTimestamp: Long = -1
    /**
     * Sent as the "when" parameter by clickPerception and clickTrash; whenItWasHide is sent by
     * clickHide instead.
     */
    internal var whenItWas: String? = null
    internal var whenItWasHide: String? = null
    /**
     * Changed only through locked(); clickLock requests the opposite of its current value.
     */
    private var isLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = activity?.intent
        val data = intent?.getStringExtra("Item")
        // Without an "Item" extra the fragment logs the failure, starts TvActivity and returns
        // before any row, presenter or adapter is built.
        if (intent == null || data == null) {
            Analytics.logEvent("fail_view_video_restart")
            startActivity(Intent(activity, TvActivity::class.java))
            return
        }
        // A null mem is logged, and setupDetailsOverviewRow and load then return at once, leaving
        // an adapter with no overview row.
        mSelectedMovie.mem = Mem.json(data)
        val mem = mSelectedMovie.mem
        if (mem == null) {
            Analytics.logEvent("fail_view_video")
        } else {
            Analytics.logEvent("view_video", mem.id())
        }
        // The extra defaults to NO_NOTIFICATION (-1), so nothing is cancelled when the screen was
        // not opened from a notification.
        removeNotification(intent.getIntExtra("NotificationId", NO_NOTIFICATION))
        // ListRow gets its presenter here; setupDetailsOverviewRowPresenter adds the
        // DetailsOverviewRow presenter to this same selector before the adapter is handed to the
        // fragment.
        mPresenterSelector = ClassPresenterSelector()
        mPresenterSelector.addClassPresenter(
            ListRow::class.java,
            ListRowPresenter()
        )
        mAdapter = ArrayObjectAdapter(mPresenterSelector)
        setupDetailsOverviewRow()
        setupDetailsOverviewRowPresenter()
        adapter = mAdapter
        onItemViewClickedListener = ItemViewClickedListener()
        load()
    }

    /**
     * Background receives the fragment on every start; on stop and destroy it is released before
     * the superclass call runs.
     */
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

    private fun removeNotification(notificationId: Int) {
        if (notificationId != NO_NOTIFICATION) {
            // The safe cast and the null-safe call mean a missing activity or service simply skips
            // the cancel.
            val manager = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancel(notificationId)
        }
    }

    @Suppress("DEPRECATION")
    private fun setupDetailsOverviewRow() {
        val mem = mSelectedMovie.mem ?: return
        val activity = activity ?: return
        // The poster is requested before the row is added, and the row goes into mAdapter right
        // away, making it the first row whether or not the image has arrived yet.
        val row = DetailsOverviewRow(mSelectedMovie)
        row.item = mSelectedMovie
        this.detailsRow = row
        // The poster is 280 x 158 dp; at density 2.0 that becomes 560 x 316 px, and the same width
        // and height are passed twice to DrawableRowTarget.
        val width = convertDpToPixel(activity, POSTER_WIDTH)
        val height = convertDpToPixel(activity, POSTER_HEIGHT)
        Glide.with(activity)
                .load(mem.posterYT())
                .apply(RequestOptions().centerCrop())
                .into(DrawableRowTarget(row, width, height, width, height))
        mAdapter.add(row)
    }

    /**
     * Called after the details load, this builds a new action adapter and replaces the one on
     * detailsRow. Actions appear in this order: trailer, when that key has a string value; watch
     * on YouTube, when Videos.firstId finds an id; the where-to-watch action; then hide channel,
     * when the channel key is present.
     */
    private fun setupDetailsOverviewRowActions() {
        val adapter = ArrayObjectAdapter()
        adapter.setPresenterSelector(ActionPresenterSelector())
        var hasYouTubeLink = false
        val mem = mSelectedMovie.mem
        if (mem != null) {
            val trailerYT = mem.string("gjXAUEZGRfCAJWKC3nbcPQ")
            if (trailerYT != null) {
                adapter.add(Action(ACTION_WATCH_TRAILER, "", getString(R.string.trailer)))
            }
        }
        val movieId = Videos.firstId(mSelectedMovie.mem, "aMTe2jAyT2a24PtlVUTmSw")
        if (movieId != null) {
            hasYouTubeLink = true
            adapter.add(Action(ACTION_WATCH_YT, getString(R.string.watch), getString(R.string.onYouTube)))
        }
        // The where-to-watch action is always added with the same id. Only its label depends on
        // whether a YouTube action was added above.
        if (hasYouTubeLink) {
            adapter.add(Action(ACTION_SEARCH_WHERE_TO_WATCH, "", getString(R.string.other_places_to_watch)))
        } else {
            adapter.add(Action(ACTION_SEARCH_WHERE_TO_WATCH, "", getString(R.string.where_to_watch)))
        }
        if (mem != null && mem.json().has("aRCfIBjVTvGU8MqqKbSshw")) {
            val channel = mem.json().path("aRCfIBjVTvGU8MqqKbSshw")
            // The hide action is shown selected when the channel's own perception equals the fixed
            // id stored as its memId.
            val pid = Mem.of(channel).perception()
            val hide = Action(ACTION_HIDE_CHANNEL, "", getString(R.string.hide_channel))
            hide.memId = "HaSYuBBMTVG8lZSpJCZAEg"
            hide.isSelected = "HaSYuBBMTVG8lZSpJCZAEg" == pid
            adapter.add(hide)
        }
        mActionAdapter = adapter
        detailsRow?.actionsAdapter = adapter
    }

    internal fun setupPerceptionActions(perceptions: JsonNode? = null) {
        // The explicit argument wins over mPerceptions. When both are null, nothing changes.
        val nodes = perceptions ?: mPerceptions ?: return
        val byId = HashMap<String, Mem>()
        // Perceptions are indexed by id; if two nodes share an id, the later one replaces the
        // earlier.
        for (node in nodes) {
            val mem = Mem.of(node)
            byId.put(mem.id(), mem)
        }
        val adapter = mActionAdapter ?: return
        val mem = mSelectedMovie.mem ?: return
        var watchAction: Action? = null
        val perception = mem.perception()
        // Holds one entry per watch action id. A true value means the action belongs to the
        // current state, so finding it in the adapter suppresses adding it again. A false value
        // means the action must be removed.
        val watchFlags = LinkedHashMap<Long, Boolean>()
        watchFlags.put(ACTION_REWATCH, false)
        watchFlags.put(ACTION_WISH, false)
        watchFlags.put(ACTION_WISH_PLUS, false)
        watchFlags.put(ACTION_WISH_MINUS, false)
        // A seen perception leads to a single rewatch action with a label from the fetched list,
        // or "rewatch" when that entry is missing. Any other perception leads to the wish group,
        // including no perception at all.
        if (perception != null && C.inSeen().contains(perception)) {
            val rewatchMem = byId.get("hHb2SovsQdWSRyJ6MD23Dw")
            val rewatchLabel = rewatchMem?.label() ?: "rewatch"
            watchAction = Action(ACTION_REWATCH, rewatchLabel) // rewatch
            // The selected state comes from a boolean field of the movie's JSON under the same key
            // as the rewatch perception, defaulting to false.
            watchAction.isSelected =
                mem.json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
            watchFlags.put(ACTION_REWATCH, true)
        } else {
            val watchLabelMem: Mem?
            if (C.inWish().contains(perception)) {
                watchLabelMem = byId[perception]
            } else {
                watchLabelMem = byId.get("fWXaAzeYSUKsO1BAy9Vzlg")
            }
            watchFlags.put(ACTION_WISH, true)
            watchFlags.put(ACTION_WISH_PLUS, true)
            watchFlags.put(ACTION_WISH_MINUS, true)
            if (watchLabelMem != null) {
                watchAction =
                        Action(ACTION_WISH, "", watchLabelMem.label())
                watchAction.memId = watchLabelMem.id()
                watchAction.map = byId
            }
        }
        // Example: the state is rewatch and the adapter holds ids 1, 102, 1000, 1001 and 1002. Ids
        // 1000 to 1002 map to false and are collected, and 1010 is absent, so add stays true and
        // rewatch is appended after the wish actions are removed.
        var add = true
        val removes = ArrayList<Action>()
        for (i in 0 until adapter.size()) {
            val item = adapter.get(i)
            if (item is Action) {
                if (watchFlags[item.id] == true) {
                    add = false
                } else if (watchFlags[item.id] == false) {
                    removes.add(item)
                }
            }
        }
        // Removal happens after the scan so the indices used by adapter.get are not shifted while
        // iterating.
        for (action in removes) {
            adapter.remove(action)
        }

        if (add && watchAction != null) {
            // For the wish state, watchAction serves only as a marker. Up to three actions are
            // added instead, in plus, wish, minus order, each only if its id is in byId. The one
            // matching the current perception is selected.
            if (watchAction.id == ACTION_WISH) {
                val wishPerceptions = listOf(
                    ACTION_WISH_PLUS to "nGyFh_IiQlqEGHtm_Z-88Q",
                    ACTION_WISH to "fWXaAzeYSUKsO1BAy9Vzlg",
                    ACTION_WISH_MINUS to "YG2-M-QURmeybNoqjq0PBw"
                )
                for (entry in wishPerceptions) {
                    val watchFactMem = byId.get(entry.second)
                    if (watchFactMem != null) {
                        val watchFactAction = Action(entry.first, "", watchFactMem.label())
                        watchFactAction.memId = watchFactMem.id()
                        watchFactAction.isSelected = perception == entry.second
                        watchFactAction.map = byId
                        adapter.add(watchFactAction)
                    }
                }
            } else {
                adapter.add(watchAction)
            }
        }
        refresh(mAdapter, detailsRow)
    }

    private fun setupDetailsOverviewRowPresenter() {
        val activity = activity ?: return
        // Action clicks go to DetailsActionListener, which receives this fragment and the
        // activity. The shared-element enter transition uses the name "hero".
        val detailsPresenter = VideoItemFullWidthDetailsOverviewRowPresenter(VideoItemDetailsDescriptionPresenter(), DetailsOverviewLogoPresenter())
        mDetailsPresenter = detailsPresenter
        detailsPresenter.apply {
            backgroundColor = ContextCompat.getColor(activity, R.color.background)
            actionsBackgroundColor = ContextCompat.getColor(activity, R.color.dark)
            setListener(FullWidthDetailsOverviewSharedElementHelper().apply {
                setSharedElementEnterTransition(activity, "hero")
            })
            isParticipatingEntranceTransition  = true
            setOnActionClickedListener(DetailsActionListener(this@VideoItemDetailsFragment, activity))
        }
        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, detailsPresenter)
    }

    /**
     * A null intent is ignored. A failed start, including ActivityNotFoundException, which is a
     * RuntimeException, is logged rather than thrown.
     */
    private fun launchIntent(intent: Intent?) {
        try {
            if (intent != null) {
                context?.startActivity(intent)
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Failed launch activity: $intent", e)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        context?.let { ctx ->
            Toast.makeText(ctx, "onActivityResult $data", Toast.LENGTH_SHORT).show()
        }
    }

    private fun load() {
        // The request needs the id from the intent's mem; it asks for Mem.fullDetails() plus
        // C.SERIAL and bypasses the cache.
        val id = mSelectedMovie.mem?.id() ?: return
        Function.async("details")
            .p("ref", id)
            .p("keys", *Mem.fullDetails(), C.SERIAL)
            .p("record", true)
            .httpNoCache(this, Processor { data: JsonNode ->
                if (data is ObjectNode) {
                    // Only object responses are merged into the existing mem; other node types are
                    // dropped.
                    mSelectedMovie.mem?.join(data)
                }
            }, Consumer {
                // The order matters. Actions must exist before loadPerceptions, because
                // setupPerceptionActions returns while mActionAdapter is null. Both
                // loadPerceptions and processVideos read the C.SERIAL node that the join just
                // added.
                setupDetailsOverviewRowActions()
                detailsRow?.item = mSelectedMovie
                refresh(mAdapter, detailsRow)
                loadPerceptions()
                processVideos()
            }, LoadErrorConsumer)
    }

    internal fun clickPerception(subject: String?, perception: String?, force: Boolean = false, cb: (String) -> Unit) {
        // No request is sent when the perception is null, when there is no mem, when the
        // perception equals the current one, or when the subject is not this movie's id.
        if (perception == null)
            return
        val movie = mSelectedMovie.mem ?: return
        if (movie.perception() == perception) {
            return
        }
        if (movie.id() != subject)
            return
        // The rewatch id is a toggle layered on the current perception, so it skips the selecting
        // call that other perceptions make before the request.
        if (perception != "hHb2SovsQdWSRyJ6MD23Dw") {
            mSelectedMovie.selecting("hd1OgVEIT4mm4H-8dbx_mw", perception)
        }
        timestamp = System.currentTimeMillis()
        // The consumer receives this click's time in ts, while the timestamp field can be
        // overwritten by later clicks. The processor and consumer share the same watchdog holder.
        val ts = timestamp
        val watchdog = Holder.create<JsonNode>()
        val ref = weak(this)
        Analytics.logEvent("perception_set", subject)
        Function.async("perception_set")
            .p("subject", subject)
            .p("perception", perception)
            .p("when", whenItWas)
            .p("force", force)
            // only the latest request updates the state
            .httpWithClearCache(this, ClickPerceptionNodeProcessor(watchdog),
                ClickPerceptionConsumer(ref, ts, perception, cb, watchdog), ClickPerceptionErrorConsumer)
    }

    internal fun clickHide(subject: String?, perception: String?, force: Boolean = false, cb: (String) -> Unit) {
        // Unlike clickPerception, this does not compare the perception with the current one. It
        // uses tsHide and whenItWasHide, so hide requests are timed apart from perception clicks.
        if (perception == null || subject == null)
            return
        tsHide = System.currentTimeMillis()
        val ts = tsHide
        val watchdog = Holder.create<JsonNode>()
        val ref = weak(this)
        Analytics.logEvent("hide_channel", subject)
        Function.async("perception_set")
            .p("subject", subject)
            .p("perception", perception)
            .p("when", whenItWasHide)
            .p("force", force)
            // only the latest request updates the state
            .httpWithClearCache(this, ClickHideQuestionProcessor(watchdog),
                ClickHideDoneConsumer(ref, ts, watchdog, cb, perception), ClickHideLogConsumer)
    }

    internal fun clickAnswer(whenMem: Mem, time: String?) {
        // No timestamp is captured here; ClickAnswerSelectConsumer gets the weak reference and
        // whenMem, and the request bypasses the cache.
        val subject = mSelectedMovie.mem ?: return
        val ref = weak(this)
        Function.async("perception_when")
            .p("subject", subject.id())
            .p("time", time)
            .p("when", whenMem.id())
            .httpNoCache(this, ClickAnswerNodeProcessor,
                ClickAnswerSelectConsumer(ref, whenMem), ClickAnswerErrorConsumer)
    }

    internal fun locked(item: TagIconItem, state: Boolean) {
        // Only this method changes isLocked; the item's icon follows the state before
        // mSelectedMovie.update receives the item.
        isLocked = state
        if (state) {
            item.drawable = R.drawable.ic_lock_24dp
        } else {
            item.drawable = R.drawable.ic_lock_open_24dp
        }
        mSelectedMovie.update(item)
    }

    internal fun clickLock(subject: String, item: TagIconItem) {
        lockTimestamp = System.currentTimeMillis()
        val ts = lockTimestamp
        // lock is computed from isLocked at click time and passed to ClickLockConsumer; isLocked
        // itself is left unchanged here.
        val lock = !isLocked
        val ref = weak(this)
        Analytics.logEvent("perception_security", subject)
        Function.async("perception_security")
            .p("object", subject)
            .p("lock", lock)
            .httpWithClearCache(this, ClickLockNodeProcessor,
                ClickLockConsumer(ref, ts, item, lock), ClickLockErrorConsumer)
    }

    internal fun clickTrash(subject: String, lock: TagIconItem, trash: TagIconItem) {
        // Writing one ts into both timestamp and lockTimestamp ties this reset to both the
        // perception and the lock state. No "force" parameter is sent.
        val ts = System.currentTimeMillis()
        timestamp = ts
        lockTimestamp = ts
        val ref = weak(this)
        Analytics.logEvent("perception_reset", subject)
        Function.async("perception_set")
            .p("subject", subject)
            .p("perception", "f-349JdnSjCgmJeiPVMpBQ")
            .p("when", whenItWas)
            // A successful reset always shows the item as unlocked and resets its perception,
            // unless a newer click came after it.
            .httpWithClearCache(this, ClickTrashNodeProcessor,
                ClickTrashConsumer(ref, ts, lock), ClickTrashErrorConsumer)
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Only Mem items react. craft comes from a MyListRow's memId and is null for other row
            // types, and the card's main image is passed for the shared transition.
            if (item is Mem) {
                onClick(item, (row as? MyListRow)?.memId, (itemViewHolder?.view as ImageCardView).mainImageView)
            }
        }
    }

    internal fun onClick(item: Mem, craft: String?, image: ImageView? = null) {
        val activity = activity ?: return
        // Class checks run in order and the first match wins. A Mem with an empty class goes to
        // the persons screen, and anything unmatched opens VideoDetailsActivity.
        when {
            item.isClass("sEZ9iRRiTTG8-f11sV_7Xw") -> VideoItemDetailsActivity.start(activity, item, image)
            item.isClass("k3r3ULXPRWGILGbg8ikwRA") -> Videos.playYT(activity, item.id(), "movie")
            item.isClass("Kk_-My1oTga88aAfVPd2VQ") || item.clazz() == "" -> PersonsWorksTvActivity.start(activity, item, craft, image)
            else -> VideoDetailsActivity.start(activity, item, image)
        }
    }

    private fun setupRelatedMoviesListRow() {}

    private fun loadPerceptions() {
        // The consumer checks this delegated reference and does nothing once it is gone.
        val ref by weak(this)
        val movie = mSelectedMovie.mem ?: return
        // The id comes from the C.SERIAL node merged by load; when it is missing, asText(null)
        // yields null and no request is made.
        val videoId = movie.json().path(C.SERIAL).path("ID").asText(null) ?: return
        Function.async("list2")
            .p("ref", videoId)
            .p("context", "hd1OgVEIT4mm4H-8dbx_mw")
            .http(this, Processor<JsonNode, JsonNode> { data ->
                return@Processor data
            }, Consumer<JsonNode> { j ->
                ref ?: return@Consumer
                // The response may be a bare array or an object whose "value" field holds the
                // list; either way, the result is stored in mPerceptions before the consumer reads
                // it.
                when {
                    j.isArray -> mPerceptions = j
                    else -> mPerceptions = j.path("value")
                }
                // Builds the perception row (lock, perceptions, reset) and the actions.
                LoadPerceptionsConsumer(this, weak(this), movie).accept(mPerceptions)
            }, LoadPerceptionsErrorConsumer)
    }

    private fun processVideos() {
        val movie = mSelectedMovie.mem ?: return
        val videoMem = movie.json().path(C.SERIAL)
        val videoId = videoMem.path("ID").asText(null) ?: return
        // The start of the date range depends on whether the serial node has the given class; the
        // range end is a fixed key.
        val fromDate = if (Mem(videoMem).isClass("1KYnozBqSBSvGBH5BbT87A")) {
            "dt23cNOzQ0mlTJ3Qz36nGw"
        } else "AAAAAAAAAAAAAAAAAAAAAA"
        // pool is presized for 500 entries. groups keeps insertion order, so the rows follow the
        // order in which VideoNodeProcessor fills them from the descending stream.
        val pool = HashMap<String, Mem>(500)
        val groups = LinkedHashMap<String, MutableList<Mem>>()
        val ref = WeakRef(this)
        Function.async("index-stream")
            .p("index_id", "A9kst1KHT2iVPt-0DKHwuw")
            .p("prefix", videoId, Person.language())
            .p("from_date", fromDate)
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("details",
                "6ZihyIJQQ02C_lbKklrVSw", "hd1OgVEIT4mm4H-8dbx_mw",
                "SeBoOFVlTXWzqIWlwlJWpQ", "wpokcQiMQPG0C3JPiFTCQg",
                "RjutpCrFSYaYnPXBr-8afg", "uML2K8s1R5K5TTZswelsXQ"
            )
            .http(this, VideoNodeProcessor(pool, fromDate, ref, groups), VideoListRowsConsumer(groups, ref), ProcessVideosErrorConsumer)
    }

    private fun setupRelatedPersonsListRow() {
        val mem = mSelectedMovie.mem ?: return
        val subject = mem.id() ?: return
        val craftOrder: List<String> = listOf(
            "vKA_JCRKT7-fTFOvsz_7Kg",
            "haeeb709TV-7RGLxtdOpbA",
            "poSMIZNsTVyhHweKgQ02IQ"
        )
        val pool = HashMap<String, Mem>()
        val resultMap = HashMap<String, ArrayList<Mem>>()
        val ref = weak(this)
        Function.async("relations")
            .p("subject", subject)
            .p("details", "854zYzvaR5SC0MUUtQFN5g", "SeBoOFVlTXWzqIWlwlJWpQ", "MDIkpRjiTOmHCRw-ayBeKw",
                "J_idf4PaR7WBF8v-z2zaxA", "6ZihyIJQQ02C_lbKklrVSw")
            .http(this, Processor { data: JsonNode ->
                val entry = Mem.json(data)
                // Entries with "p" fill the pool; every other entry, except one fixed id and those
                // carrying "works", becomes a craft group keyed by "what". resolve skips ids not
                // yet in the pool, so persons must arrive before the groups that name them.
                if (data.has("p")) {
                    pool.put(entry.id(), entry)
                } else if ("VU60gBKwSPWa14xQXZM96A" != entry.id() && !data.has("works")) {
                    val what = data.path("what").asText()
                    val persons = LinkedHashSet<Mem>(20)
                    val roles = data.path("hrMMsqCxT4qJUx4amNjb6g")
                    resolve(pool, roles, persons)
                    // Players are added only for crafts other than that one id; roles are always
                    // added first.
                    if ("poSMIZNsTVyhHweKgQ02IQ" != what) {
                        val players = data.path("M4Vto_MDTFiVy89eDvbIew")
                        resolve(pool, players, persons)
                    }
                    // A later entry with the same "what" replaces the earlier list in resultMap.
                    resultMap.put(what, ArrayList(persons))
                }
                // The processor returns null for every entry; the only results are the pool and
                // resultMap, which RelatedPersonsRowConsumer reads along with craftOrder.
                null
            }, RelatedPersonsRowConsumer(this, craftOrder, resultMap, ref, pool), RelatedPersonsErrorLogger)
    }

    internal fun processSet(pool: Map<String, Mem>, set: JsonNode, isBest: Boolean, list: MutableList<Mem>) {
        for (node in set) {
            // Nodes whose ref is not in the pool are skipped.
            val mem = pool[node.path("ref").asText("")]
            if (mem != null) {
                // isBest is written on the result of Mem.copy, not on the pooled mem's own JSON.
                val copy = Mem.copy(mem.json())
                copy.json().put("isBest", isBest)
                list.add(copy)
            }
        }
    }

    private fun resolve(pool: Map<String, Mem>, items: JsonNode, set: LinkedHashSet<Mem>) {
        val collection = ArrayList<Mem>()
        // Items are looked up by text value and misses are dropped; the hits are added to the set
        // in item order.
        for (node in items) {
            val mem = pool[node.asText()]
            if (mem != null) {
                collection.add(mem)
            }
        }
        set.addAll(collection)
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val resources = context.applicationContext.resources
        // Rounds dp times density, so 158 dp at density 1.5 gives 237 px.
        return Math.round(dp * resources.displayMetrics.density)
    }

    companion object {
        private const val TAG = "VideoItemDetails."
        private const val NO_NOTIFICATION = -1
        private const val ACTION_WATCH_TRAILER = 1L
        private const val ACTION_SEARCH_WHERE_TO_WATCH = 2L
        private const val ACTION_HIDE_CHANNEL = 3L
        /**
         * These four ids are the keys of watchFlags in setupPerceptionActions; REWATCH and the
         * three wish ids never appear together.
         */
        private const val ACTION_REWATCH = 1010L
        private const val ACTION_WISH_PLUS = 1000L
        private const val ACTION_WISH = 1001L
        private const val ACTION_WISH_MINUS = 1002L
        private const val ACTION_TRASH = 999L
        private const val ACTION_SEEN = 1107L
        private const val ACTION_GENIUS = 1101L
        private const val ACTION_EXCELLENT = 1102L
        private const val ACTION_GOOD = 1103L
        private const val ACTION_GOOD_MINUS = 1104L
        private const val ACTION_AVERAGE = 1105L
        private const val ACTION_BORNING = 1106L
        /**
         * Sizes are in dp and are converted with convertDpToPixel before Glide loads the poster.
         */
        private const val POSTER_WIDTH = 280
        private const val POSTER_HEIGHT = 158
        private const val ACTION_WATCH_SPBTV = 101L
        private const val ACTION_WATCH_YT = 102L
        private const val ACTION_WATCH_IVI = 103L
        private const val ACTION_WATCH_MEGOGO = 104L

        /**
         * Maps seven perception ids to their rating and seen action ids; each key maps to exactly
         * one action id.
         */
        internal val MAPPING: Map<String, Long> = mapOf(
            Pair("ZsHel_uxQJif4-kYZSOPtg", ACTION_GENIUS),
            Pair("vvJ-DtlPQQmqNAOpianc2g", ACTION_EXCELLENT),
            Pair("lbZqTtXhSYiczHmQvK_a1g", ACTION_GOOD),
            Pair("iyALdKwoQ2-GimDhqCLhFA", ACTION_GOOD_MINUS),
            Pair("PHVDXVtRR-an1gR6h4qxMQ", ACTION_AVERAGE),
            Pair("0BjJ-5vLRwiD72TCPMlPvQ", ACTION_BORNING),
            Pair("iW4SqyzyTUijt6ielN55ow", ACTION_SEEN)
        )
    }
}
