/*
 * Shows one Mem record on a detail page and keeps that page in step with the record as it loads.
 * onCreate picks the record from the hosting DetailsActivity or from the fragment arguments, then
 * asks the "details" async function for the full record. onCreateView builds the poster pager, the
 * action buttons and three lists (crafts, contacts, details), and ties them to the shared
 * PostersViewModel LiveData. The currentAlpha value drives the fading toolbar and perception
 * block, and qrcode drives the QR image. mMem is the shared state every step reads.
 * finalPreparation waits for the activity's animationCompleted signal before adding the original
 * poster page and showing buttons.
 */
package obmevio.omega.pages.details

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.snackbar.Snackbar

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

import kotlin.math.min

import obmevio.common.R
import obmevio.omega.Json
import obmevio.omega.functions.Consumer
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.pages.persons.PersonsWorksActivity
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.gone
import obmevio.omega.utils.visible
import obmevio.omega.utils.visibilitySwitchToGone
import obmevio.omega.utils.visibilitySwitchToInvisible
import obmevio.omega.utils.weak

class DetailsFragment : androidx.fragment.app.Fragment(), ViewWithPerception {

    /**
     * Uses !!, so this throws while mMem is still null. mMem stays null when update is given a
     * null JSON string or a null Mem.
     */
    override fun mem(): Mem = mMem!!
    /**
     * Treated as hidden while the toolbar alpha is under 150 on the 0..255 scale. An unset
     * LiveData counts as 0, so the block reads as hidden until the first scroll update. For
     * example, 149 is hidden and 150 is not.
     */
    override fun isPerceptionHidden(): Boolean = (model.currentAlpha.value ?: 0) < 150
    /**
     * Any one of the three conditions marks the page dead, so callbacks that check it stop
     * touching views once the fragment is detached or its activity is finishing.
     */
    override fun isDead(): Boolean = isDetached || context == null || Helpers.isDead(activity)
    /**
     * Does nothing without an activity or a root view. The runnable is posted to the UI thread
     * only while Helpers still reports the activity as alive.
     */
    override fun showSnackbar(errorMessageRes: Int) {
        activity?.run {
            val view = weak(mRootView ?: return)
            if (Helpers.isAlive(this)) runOnUiThread(DetailsFragmentSnackbarRunnable(view, this@DetailsFragment, errorMessageRes))
        }
    }

    /**
     * If the context is null, the TypedValue stays unresolved and resourceId is 0.
     */
    override fun selectableItemBackground() = (TypedValue()
        .also { context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }).resourceId

    override fun fragment(): DetailsFragment = this

    /**
     * Built together with the fragment. Its onCreate is called only at the end of this fragment's
     * onCreate.
     */
    internal val perceptions = Perceptions(this)

    /**
     * Assigned first in onCreate, because request writes model.mem. Any access before that throws.
     */
    internal lateinit var model: PostersViewModel

    /**
     * Three sources are tried in order. If the activity holds an id, an empty Mem is created and
     * the record is requested by that id. Otherwise, if there are arguments, a JSON string from
     * them is parsed. Otherwise the activity's own Mem is used. The last two go through update,
     * which requests fresh data only when a Mem results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProviders.of(this).get(PostersViewModel::class.java)
        model.showSnackbar = this@DetailsFragment::showSnackbar

        val activity = activity as DetailsActivity
        val args = arguments
        val memId = activity.mMemid
        if (memId != null) {
            // A blank Mem is set before request, so model.mem and mem() are non-null while the
            // response is pending.
            mMem = Mem()
            request(memId, activity.mReferral)
        } else if (args != null) {
            update(args.getString(DetailsActivity.ARG_MEM), args.getString(DetailsActivity.ARG_REFERRAL))
        } else {
            update(activity.mMem, activity.mReferral)
        }
        perceptions.onCreate()
    }

    /**
     * Holds the record every view reads. It is replaced by update or by the request callbacks, and
     * null only before a record is known.
     */
    internal var mMem: Mem? = null
    internal var lastAlpha: Int = 0

    /**
     * Assigned in onCreateView and filled by QrcodeObserver when model.qrcode changes.
     */
    internal lateinit var qrcode: ImageView

    private lateinit var mPostersAdapter: PostersAdapter
    internal lateinit var posters: ViewPager2
    private var shareItem: MenuItem? = null

    /**
     * Null until onCreateView runs. updatePoster and showSnackbar skip their work while it is
     * null.
     */
    internal var mRootView: View? = null

    private var buttonsSeparator: View? = null
    private lateinit var noPosterBlock: FlexboxLayout
    /**
     * Each action has three views: a nullable button over the poster, a button in the no-poster
     * block, and that block's row. All three share one click listener, and showButtons toggles
     * them together.
     */
    internal var btnWatchTrailer: ImageButton? = null
    private lateinit var btnWatchTrailerNoPoster: ImageButton
    private lateinit var watchTrailerNoPoster: View
    internal var btnLocalPlay: ImageButton? = null
    private lateinit var btnLocalPlayNoPoster: ImageButton
    private lateinit var localPlayNoPoster: View
    internal var btnWatchMovie: ImageButton? = null
    private lateinit var btnWatchMovieNoPoster: ImageButton
    private lateinit var watchMovieNoPoster: View
    internal var btnWorks: ImageButton? = null
    private lateinit var btnWorksNoPoster: ImageButton
    private lateinit var worksNoPoster: View
    internal lateinit var posterBlock: RelativeLayout
    internal lateinit var craftsView: RecyclerView
    private lateinit var contactsView: RecyclerView
    internal lateinit var detailsView: RecyclerView
    internal var detailsViewSeparator: View? = null
    internal lateinit var scroll: NestedScrollView
    /**
     * The adapters belong to the fragment rather than the view. onCreateView only attaches them to
     * freshly inflated RecyclerViews.
     */
    internal var crafts = Crafts()
    internal var contacts = ContactAdapter()

    internal var details = DetailsAdapter()

    /**
     * buildPosters must run before updatePoster, because updatePoster appends to mPostersAdapter
     * and moves posters. Observers use viewLifecycleOwner, so they stop when the view is
     * destroyed. Every listener receives the same reference object rather than the fragment
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ref = weak(this)
        val view = inflater.inflate(R.layout.fragment_details, container, false)
        mRootView = view
        buildPosters(view)
        qrcode = view.findViewById(R.id.qrcode)
        model.qrcode.observe(viewLifecycleOwner, QrcodeObserver(ref))
        buttonsSeparator = view.findViewById(R.id.buttons_separator)

        noPosterBlock = view.findViewById(R.id.no_poster_block)
        btnWatchTrailer = view.findViewById(R.id.button_play_trailer)
        btnWatchTrailerNoPoster = view.findViewById(R.id.no_poster_button_play_trailer)
        watchTrailerNoPoster = view.findViewById(R.id.no_poster_play_trailer)
        btnLocalPlay = view.findViewById(R.id.button_local_play)
        btnLocalPlayNoPoster = view.findViewById(R.id.no_poster_button_local_play)
        localPlayNoPoster = view.findViewById(R.id.no_poster_local_play)
        btnWatchMovie = view.findViewById(R.id.button_play_movie)
        btnWatchMovieNoPoster = view.findViewById(R.id.no_poster_button_play_movie)
        watchMovieNoPoster = view.findViewById(R.id.no_poster_play_movie)
        btnWorks = view.findViewById(R.id.button_works)
        btnWorksNoPoster = view.findViewById(R.id.no_poster_button_works)
        worksNoPoster = view.findViewById(R.id.no_poster_works)

        posterBlock = view.findViewById(R.id.poster_block)

        craftsView = view.findViewById(R.id.crafts_view)
        contactsView = view.findViewById(R.id.contacts_view)
        detailsView = view.findViewById(R.id.details_view)
        detailsViewSeparator = view.findViewById(R.id.details_view_separator)
        scroll = view.findViewById(R.id.details_scroll)

        // Without this call, onCreateOptionsMenu is never invoked and shareItem stays null.
        setHasOptionsMenu(true)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar starts fully transparent. The currentAlpha observer raises it as the page
        // scrolls.
        toolbar.background.alpha = 0
        toolbar.title = ""

        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // These replace the default StartZoomingAction and EndZoomingAction with actions bound to
        // this fragment.
        startZooming = HideButtonsAction(ref)
        endZooming = ShowButtonsAction(ref)

        // This is the first point where mRootView exists, so updatePoster can fill the perception
        // blocks and the poster pager.
        updatePoster()
        val title = view.findViewById<TextView>(R.id.title)
        mMem?.let { title.text = it.label() }

        // Each list's layout manager enables auto-measure, so the RecyclerView sizes to its
        // content inside the NestedScrollView.
        craftsView.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(activity,
            androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false) {
            override fun isAutoMeasureEnabled() = true
        }
        craftsView.adapter = crafts
        contactsView.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(activity,
            androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false) {
            override fun isAutoMeasureEnabled() = true
        }
        contactsView.adapter = contacts
        detailsView.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(activity,
            androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false) {
            override fun isAutoMeasureEnabled() = true
        }
        detailsView.adapter = details

        updateAlpha = AlphaConsumer(ref)
        // One alpha value fades the toolbar, the navigation icon, the share icon and the
        // perception block together. The block maps 0..255 to view alpha 0..1, so 128 gives about
        // 0.5. Buttons are recomputed on every change.
        model.currentAlpha.observe(viewLifecycleOwner, Observer { alpha ->
            toolbar.background.alpha = alpha
            toolbar.navigationIcon?.alpha = alpha
            shareItem?.icon?.alpha = alpha
            perceptions.blocks[view]?.apply {
                this.alpha = alpha / 255f
                background.alpha = alpha
                invalidate()
            }
            showButtons()
        })
        // The perception block starts invisible, to match the toolbar's starting alpha of 0.
        perceptions.blocks[view]?.apply {
            alpha = 0f
            background.alpha = 0
            invalidate()
        }

        scroll.setOnScrollChangeListener(ScrollListener(ref, view))

        // One listener instance per action is shared by the overlay button, the no-poster button
        // and its row.
        val playTrailerOnClickListener = PlayTrailerClickListener(ref)
        btnWatchTrailer?.setOnClickListener(playTrailerOnClickListener)
        btnWatchTrailerNoPoster.setOnClickListener(playTrailerOnClickListener)
        watchTrailerNoPoster.setOnClickListener(playTrailerOnClickListener)
        val btnLocalPlayOnClickListener = LocalPlayClickListener(ref)
        btnLocalPlay?.setOnClickListener(btnLocalPlayOnClickListener)
        btnLocalPlayNoPoster.setOnClickListener(btnLocalPlayOnClickListener)
        localPlayNoPoster.setOnClickListener(btnLocalPlayOnClickListener)
        val playMovieOnClickListener = PlayMovieClickListener(ref)
        btnWatchMovie?.setOnClickListener(playMovieOnClickListener)
        btnWatchMovieNoPoster.setOnClickListener(playMovieOnClickListener)
        watchMovieNoPoster.setOnClickListener(playMovieOnClickListener)
        val btnWorksOnClickListener = WorksClickListener(ref)
        btnWorks?.setOnClickListener(btnWorksOnClickListener)
        btnWorksNoPoster.setOnClickListener(btnWorksOnClickListener)
        worksNoPoster.setOnClickListener(btnWorksOnClickListener)
        return mRootView
    }

    /**
     * Computes four flags from mMem. Overlay buttons switch to INVISIBLE, keeping the poster
     * layout stable, while no-poster rows switch to GONE. Local play is considered only when
     * neither movie nor works applies. The separator shows if any flag is true. Example: a
     * premiere 10 days ago passes both time checks and shows local play; a premiere tomorrow fails
     * time <= now and hides it.
     */
    internal fun showButtons() {
        model.showButtons.value = true
        // Trailer and movie keys are both in the request's key list, so these flags can change
        // once the details response arrives.
        val showTrailer = mMem?.string("gjXAUEZGRfCAJWKC3nbcPQ") != null
        btnWatchTrailer?.visibilitySwitchToInvisible(showTrailer)
        watchTrailerNoPoster.visibilitySwitchToGone(showTrailer)
        val showMovie = mMem?.json()?.has("2EQcwQHmQMWWr1ApR-UhoA") ?: false
        btnWatchMovie?.visibilitySwitchToInvisible(showMovie)
        watchMovieNoPoster.visibilitySwitchToGone(showMovie)
        // Works is shown only when the record's class equals this fixed class id.
        val showWorks = mMem?.clazz() == "Kk_-My1oTga88aAfVPd2VQ"
        btnWorks?.visibilitySwitchToInvisible(showWorks)
        worksNoPoster.visibilitySwitchToGone(showWorks)
        // With no Mem, Mem.EMPTY_MEM is passed, so Helpers.premiereOnly still receives a non-null
        // record.
        val premiere = if (showMovie || showWorks) null
        else Helpers.premiereOnly(mMem ?: Mem.EMPTY_MEM)
        // shown from the premiere until 35 days after it
        val showLocalPlay = premiere?.let {
            val now = System.currentTimeMillis()
            val time = it.timeInMillis
            time <= now && time + 3024000000L >= now
        } ?: false
        btnLocalPlay?.visibilitySwitchToInvisible(showLocalPlay)
        localPlayNoPoster.visibilitySwitchToGone(showLocalPlay)
        buttonsSeparator?.visibilitySwitchToGone(showTrailer || showMovie || showWorks || showLocalPlay)
    }

    /**
     * shareItem is kept so the alpha observer can fade its icon with the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_details, menu)
        shareItem = menu.findItem(R.id.action_share)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The share item is reported as handled even when mMem is null and no chooser opens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_share) {
            mMem?.apply {
                startActivity(Intent.createChooser(shareIntent(this), "Sharing by"))
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * The subject is the label. The text is a fixed address ending with the Mem id and a
     * semicolon, then a referral segment carrying the person id only when
     * Person.isAuthenticated(); otherwise the text ends at the semicolon.
     */
    private fun shareIntent(mem: Mem): Intent =
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, mem.label())
            .putExtra(
                Intent.EXTRA_TEXT, "https://catalog.example/mneme/c/cinema/movies;v/kiosk;d/" + mem.id() + ";" + (
                        if (Person.isAuthenticated()) "referral/" + Person.id()
                        else ""
                        )
            )

    /**
     * offscreenPageLimit 1 keeps one neighbouring page ready, so the QR page one swipe back is
     * laid out in advance. Under DetailsActivity, every animationCompleted emission calls
     * finalPreparation, so the extra poster waits for the entry transition.
     */
    private fun buildPosters(view: View) {
        mPostersAdapter = PostersAdapter(model)
        posters = view.findViewById(R.id.postersFlipper)
        posters.offscreenPageLimit = 1
        posters.adapter = mPostersAdapter
        val activity = activity
        when (activity) {
            is DetailsActivity -> {
                activity.animationCompleted.observe(viewLifecycleOwner, Observer { finalPreparation() })
            }
        }
    }

    /**
     * Records the visual already turned into pages, so a repeated call with the same visual only
     * finishes preparation and does not append pages again.
     */
    private var posterUri: String? = null
    /**
     * Refreshes the perception blocks from the current Mem, then builds the first two pager pages
     * when the Mem has a visual. Without a visual the poster block is hidden, which suits the
     * no-poster buttons. Nothing happens without a root view, except the early same-visual case,
     * which skips straight to finalPreparation.
     */
    internal fun updatePoster() {
        val mem = mMem
        if (posterUri != null && mem != null && posterUri == mem.visual()) {
            finalPreparation()
            return
        }
        val rootView = mRootView
        if (rootView != null) {
            perceptions.update(rootView, rootView.findViewById(R.id.perception_block))
            val block: LinearLayout? = rootView.findViewById(R.id.perception_block_line)
            if (block != null) {
                perceptions.update_line(block, block)
                perceptions.showBlock(block)
            }
            if (mem != null && mem.haveVisual()) {
                posterUri = mem.visual()
                with(mem) {
                    mPostersAdapter.pages.add(Item.QRCode(id(), visual(), visualBig()))
                    mPostersAdapter.pages.add(Item.MainPoster(id(), visual(), visualBig()))
                    // Both appended pages are reported. Jumping to index 1 without
                    // animation opens on the main poster with the QR code one swipe back.
                    mPostersAdapter.notifyItemRangeInserted(0, 2)
                    posters.setCurrentItem(1, false)
                }
                visible(posterBlock)
            } else gone(posterBlock)
            finalPreparation()
        }
    }

    /**
     * fullCompleted is true outside DetailsActivity, and otherwise the activity's flag, with null
     * read as false. The size guard adds the original poster once. For example, [QR, Main] has
     * size 2, the poster goes in at index 2, size becomes 3, and later calls skip it. With no
     * visual, the size is 0 and the poster lands at index 0.
     */
    internal fun finalPreparation() {
        val mem = mMem
        if (mem != null) {
            val fullCompleted = when (val activity = activity) {
                is DetailsActivity -> activity.animationCompleted.value
                    ?: false
                else -> true
            }
            if (fullCompleted) {
                if (mPostersAdapter.pages.size <= 2) mem.visualOriginal()?.apply {
                    val previousAdapterSize = mPostersAdapter.pages.size
                    with(mem) { mPostersAdapter.pages.add(Item.Poster(id(), this@apply, imageToBig(this@apply))) }
                    mPostersAdapter.notifyItemRangeInserted(previousAdapterSize, 1)
                }
                showButtons()
            }
        }
    }

    /**
     * A null string is ignored. A parse failure is logged and leaves mMem unchanged, so no request
     * is sent.
     */
    private fun update(json: String?, referral: String?) {
        if (json == null) return
        try {
            update(Mem.json(json), referral)
        } catch (e: IOException) {
            Log.e(TAG, "" + e.message, e)
        }
    }

    /**
     * mMem is replaced even with null, but a request is sent only for a non-null Mem.
     */
    private fun update(mem: Mem?, referral: String?) {
        mMem = mem
        if (mem != null) request(mem.id(), referral)
    }

    /**
     * model.mem is updated before the call, so the view model sees the record being refreshed. The
     * key list names the fields to fetch, and it includes every key that showButtons, genres and
     * generateInfo read. season is passed only to the processor and the success consumer.
     */
    internal fun request(memId: String, referral: String?, season: String? = null) {
        model.mem = mMem
        val memKeys =
            Json.mapper.createArrayNode().add("6ZihyIJQQ02C_lbKklrVSw").add("TKplaP9CQ7iOc4xFFfYlAA")
                .add("hd1OgVEIT4mm4H-8dbx_mw").add("VrreqOcnSS-QXy2GSybVuQ").add("SeBoOFVlTXWzqIWlwlJWpQ")
                .add("t69OHu8kR6mF5-pgurNEgQ").add("J_idf4PaR7WBF8v-z2zaxA").add("g7C-tII7Tvq27ThkpiT06w")
                .add("854zYzvaR5SC0MUUtQFN5g").add("UfyxX5FLT6q8xX8e1Qiftw").add("-mjddhNxTZClVasMR627ig")
                .add("MzYlE4aZRUOixV1hEo2vdg").add("YZWtEFK7TQCMeW6LoXB8QQ").add("SAsoXgaZQwSGIM3vowrc3w")
                .add("b_pdBTSXQIWKrxvfDsFXfA").add("BXKzUVhBTcyScHLeEO7_LA").add("dfom_LtZQC-5y5AQ1Ayqig")
                .add("KMYvyk5KRoGskYIcTTjKxg").add("9nIXKAvxTvSdRcwKZLuV2g").add("gjXAUEZGRfCAJWKC3nbcPQ")
                .add("mw93ObbCQ82AjKRN-q_GMw").add("wpokcQiMQPG0C3JPiFTCQg").add("TluxwFsoTJ-4qHTm3K2yBA")
                .add("-RU3QjV4RmOs3ZRNRA76zQ").add("sts9joMeT-i7bMx2IfLz2g").add("2EQcwQHmQMWWr1ApR-UhoA")
                .add("aRCfIBjVTvGU8MqqKbSshw")
        val ref = weak(this)
        // Three callbacks: the response handler merges into mMem, then success or failure runs.
        // "record" and the referral go with the request; httpNoCache skips any cached reply.
        Function.async("details").p("referral", referral).p("ref", memId).p("keys", memKeys)
            .p("record", true)
            .httpNoCache(this, RequestProcessor(ref, season, memId),
                DetailsFragmentRequestConsumer(ref, season),
                DetailsFragmentRequestErrorConsumer(ref))
    }

    /**
     * The pool and map are cleared before the call, so crafts from an earlier subject are not
     * mixed with the new response. The details list names the fields wanted for each related
     * record. The adapter is not notified here; recalculate does that.
     */
    internal fun loadRelations(subject: String) {
        val ref = weak(this)
        crafts.pool.clear()
        crafts.map.clear()
        Function.async("relations").p("subject", subject)
            .p("details", listOf("854zYzvaR5SC0MUUtQFN5g", "SeBoOFVlTXWzqIWlwlJWpQ", "MDIkpRjiTOmHCRw-ayBeKw",
                "J_idf4PaR7WBF8v-z2zaxA"))
            .http(this, RelationsProcessor(ref),
                RelationsConsumer(ref),
                RelationsErrorConsumer(ref))
    }

    /**
     * Requests the faces for objectId along with two detail fields per face. As with relations,
     * all three callbacks get the same reference to this fragment.
     */
    internal fun loadPerceptionFaces(objectId: String) {
        val ref = weak(this)
        // Cleared for the same reason as the crafts pool; rows fill again only in PerceptionFacesProcessor.
        contacts.pool.clear()
        contacts.list.clear()
        Function.async("perception_faces").p("object", objectId)
            .p("details", listOf("SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA"))
            .http(this, PerceptionFacesProcessor(ref),
                PerceptionFacesConsumer(ref),
                PerceptionFacesErrorConsumer(ref))
    }

    /**
     * The check is true for both null and "", so either hides the view. Any other text makes the
     * view visible and sets the text.
     */
    internal fun text(view: TextView, text: String?) {
        if (text?.isEmpty() != false) gone(view)
        else visible(view).text = text
    }

    /**
     * Joins the label of each node under the genre key, for example "Drama, Comedy". A missing key
     * yields no nodes and therefore no row. The row name is the capitalised resource string
     * followed by a colon.
     */
    internal fun genres() {
        mMem?.let { mem ->
            val genres = StringBuilder()
            mem.json().path("-RU3QjV4RmOs3ZRNRA76zQ").forEach {
                val genre = Mem(it)
                if (genres.isNotEmpty()) genres.append(", ")
                genres.append(genre.label())
            }
            if (genres.isNotEmpty()) details.add(Helpers.capitalize(string(R.string.genres)) + ":", genres.toString())
        }
    }

    /**
     * Returns "" instead of throwing when getString fails, for example once the fragment is no
     * longer attached.
     */
    internal fun string(resId: Int): String =
        try {
            getString(resId)
        } catch (e: Throwable) {
            ""
        }

    /**
     * An id is skipped when any rating's provider maps to it through C.link, so a source never
     * appears both as a rating and as a link. A missing or null JSON value gives null from
     * asText(null) and adds nothing.
     */
    internal fun links(ratings: List<Rating>, ids: Array<String>): List<Link> =
        ArrayList<Link>()
            .apply {
                mMem?.let { mem ->
                    ids.forEach { id ->
                        if (ratings.none { C.link(it.provider) == id })
                            mem.json().path(id).asText(null)
                                ?.let { add(Link(C.name(id), it)) }
                    }
                }
            }

    /**
     * The first line collects several labels, a string, the running time, the budget and another
     * label through Helpers.append. The second line is the joined array. Returns both lines joined
     * by a newline, or whichever is non-blank; when both are blank, the blank second line is
     * returned.
     */
    internal fun generateInfo(mem: Mem): String {
        val firstLine = StringBuilder(30)
        val secondLine = StringBuilder(30)
        Helpers.append(firstLine, mem.label("6ZihyIJQQ02C_lbKklrVSw"))
        Helpers.append(firstLine, mem.label("TKplaP9CQ7iOc4xFFfYlAA"))
        Helpers.append(firstLine, mem.string("TluxwFsoTJ-4qHTm3K2yBA"))
        val minutes = mem.string("UfyxX5FLT6q8xX8e1Qiftw")
        if (minutes != null) {
            try {
                // The parse is lenient, so minutes over 59 roll into hours. "95" parses as 95
                // minutes, formats as "01:35", and becomes "01:35:00". Non-numeric text throws
                // ParseException and the time is left out.
                val date = SimpleDateFormat("mm").parse(minutes)
                Helpers.append(firstLine, SimpleDateFormat("HH:mm").format(date) + ":00")
            } catch (e: ParseException) {
            }
        }
        Helpers.append(firstLine, Helpers.fixBudget(mem.string("YZWtEFK7TQCMeW6LoXB8QQ")))
        Helpers.append(firstLine, mem.label("-mjddhNxTZClVasMR627ig"))
        Helpers.append(secondLine, join(mem.array("sts9joMeT-i7bMx2IfLz2g"), ", "))
        if (firstLine.isNotBlank()) {
            if (secondLine.isNotBlank()) return firstLine.toString() + "\n" + secondLine.toString()
            return firstLine.toString()
        }
        return secondLine.toString()
    }

    /**
     * The separator goes before every label once the builder has text. Labels ["A", "B"] give "A,
     * B", and an empty array gives "".
     */
    private fun join(node: ArrayNode, splitter: String): String =
        StringBuilder(30).apply { node.forEach { append(if (isNotEmpty()) splitter else "").append(Mem(it).label()) } }
            .toString()

    /**
     * The outer list has one row per craft. pool maps a craft id to its Mem, map maps a craft id
     * to its people, and active holds the ids currently shown.
     */
    inner class Crafts : androidx.recyclerview.widget.RecyclerView.Adapter<CraftsHolder>() {
        val pool: MutableMap<String, Mem> = HashMap(100)
        val map: MutableMap<String, List<Mem>> = HashMap()
        private val active: MutableList<String> = mutableListOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CraftsHolder =
            CraftsHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.details_craft_view, parent, false)
            )

        // Positions index into active, not into pool. A craft missing from pool returns early and
        // leaves the recycled row as it was.
        override fun onBindViewHolder(holder: CraftsHolder, position: Int) {
            val craftId = active[position]
            val craft = pool[craftId] ?: return
            val list = map[craftId]
            holder.title.text = craft.label()
            holder.adapter.update(craftId, list)
            holder.itemView.tag = this
        }

        override fun getItemCount() = active.size

        // Rebuilds active in craftOrder order, keeping only crafts with a non-empty list. Ids
        // outside craftOrder are never shown. The whole list is then redrawn.
        fun recalculate() = active.clear().let { craftOrder.forEach { if (map[it]?.isEmpty() == false) active.add(it) } }
            .let { notifyDataSetChanged() }

    }

    /**
     * Each row creates its nested CraftAdapter and layout manager once. Binding only swaps the
     * adapter's data.
     */
    inner class CraftsHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById<TextView>(R.id.title)!!
        val persons: androidx.recyclerview.widget.RecyclerView = itemView.findViewById<RecyclerView>(R.id.persons)!!
        val adapter = CraftAdapter().apply {
            persons.adapter = this
            persons.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(itemView.context)
        }
    }

    /**
     * The avatar loads a class-square image as the low-resolution layer and then the full avatar.
     * setOldController lets Fresco reuse the controller when the row is rebound.
     */
    class CraftHolder(val activity: Activity?, itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val avatar: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val title: TextView = itemView.findViewById(R.id.title)

        private fun avatar(mem: Mem) = Fresco.newDraweeControllerBuilder()
            .setLowResImageRequest(ImageRequest.fromUri(mem.visualClassSquare("Kk_-My1oTga88aAfVPd2VQ")))
            .setImageRequest(ImageRequest.fromUri(mem.visualAvatar()))
            .setOldController(avatar.controller).build().let { avatar.controller = it }

        /**
         * A click opens PersonsWorksActivity for this person, filtered by the given craft id.
         * Nothing happens when no activity was supplied.
         */
        internal fun mem(craftId: String?, mem: Mem) {
            avatar(mem)
            itemView.setOnClickListener {
                if (activity != null) PersonsWorksActivity.show(
                    activity, mem.id(),
                    craftId
                )
            }
        }
    }

    /**
     * Holds the people of one craft. The craft id is kept so each person row can open that
     * person's works for this craft.
     */
    inner class CraftAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<CraftHolder>() {
        private var craftId: String? = null
        var list = listOf<Mem>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CraftHolder =
            CraftHolder(
                activity,
                LayoutInflater.from(parent.context).inflate(R.layout.material_design_list, parent, false)
            )

        override fun onBindViewHolder(holder: CraftHolder, position: Int) {
            val mem: Mem? = list[position]
            if (mem != null) {
                holder.mem(craftId, mem)
                holder.title.text = mem.label()
                holder.itemView.tag = this
            }
        }

        override fun getItemCount() = list.size

        /**
         * Null becomes an empty list, and longer lists are cut to their first 10 entries. For
         * example, 25 people show 10, and 4 show all 4.
         */
        internal fun update(craftId: String, persons: List<Mem>?) {
            this.craftId = craftId
            list = persons ?: listOf()
            if (persons?.isNotEmpty() == true) list = persons.subList(0, min(10, persons.size))
            notifyDataSetChanged()
        }
    }

    /**
     * Each list entry is a JSON node whose "fa" and "pe" ids are looked up in pool. "r" controls
     * the action icons.
     */
    inner class ContactAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<ContactHolder>() {
        val pool: MutableMap<String, Mem> = HashMap(100)
        val list = ArrayList<JsonNode>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder =
            ContactHolder(
                activity,
                LayoutInflater.from(parent.context).inflate(R.layout.contacts_list, parent, false)
            )

        /**
         * Rows whose node or "fa" Mem is missing return early. The subtitle is set only when "pe"
         * resolves. A missing "r" reads as -1, so only a positive value shows the receive and
         * say-thanks icons. Said-thanks is hidden in both branches.
         */
        override fun onBindViewHolder(holder: ContactHolder, position: Int) {
            val node = list.getOrNull(position) ?: return
            val mem = pool[node.path("fa").asText("")] ?: return
            val subtitle = pool[node.path("pe").asText("")]
            // A null craft id is passed, so PersonsWorksActivity is opened without a craft filter
            // from a contact row.
            holder.mem(null, mem)
            holder.title.text = mem.label()
            subtitle?.apply { holder.subtitle.text = label() }
            if (node.path("r").asLong(-1) > 0) {
                visible(holder.iconReceive)
                visible(holder.iconSayThanks)
                gone(holder.iconSaidThanks)
            } else {
                gone(holder.iconReceive)
                gone(holder.iconSayThanks)
                gone(holder.iconSaidThanks)
            }
            holder.itemView.tag = this
        }

        override fun getItemCount() = list.size
    }

    /**
     * Same avatar loading and click behaviour as CraftHolder, plus a subtitle and three icons that
     * ContactAdapter switches.
     */
    class ContactHolder(val activity: Activity?, itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val avatar: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val iconReceive: ImageView = itemView.findViewById(R.id.iconReceive)
        val iconSayThanks: ImageView = itemView.findViewById(R.id.iconSayThanks)
        val iconSaidThanks: ImageView = itemView.findViewById(R.id.iconSaidThanks)

        private fun avatar(mem: Mem) = Fresco.newDraweeControllerBuilder()
            .setLowResImageRequest(ImageRequest.fromUri(mem.visualClassSquare("Kk_-My1oTga88aAfVPd2VQ")))
            .setImageRequest(ImageRequest.fromUri(mem.visualAvatar()))
            .setOldController(avatar.controller).build().let { avatar.controller = it }

        internal fun mem(craftId: String?, mem: Mem) {
            avatar(mem)
            itemView.setOnClickListener {
                if (activity != null) PersonsWorksActivity.show(
                    activity, mem.id(),
                    craftId
                )
            }
        }
    }

    /**
     * Rows are DetailsItem values. A non-null name gives a name/value row, and a null name gives a
     * three-label rating row. clear and the add overloads only change the list; nothing here
     * notifies the RecyclerView.
     */
    class DetailsAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<DetailHolder>() {
        private val detailsItems: MutableList<DetailsItem> = mutableListOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailHolder {
            val context = parent.context
            return DetailHolder(
                WeakReference(context),
                LayoutInflater.from(context).inflate(R.layout.details_row, parent, false)
            )
        }

        override fun onBindViewHolder(holder: DetailHolder, position: Int) {
            holder.update(detailsItems[position])
            holder.itemView.tag = this
        }

        override fun getItemCount() = detailsItems.size

        fun clear() = detailsItems.clear()

        fun add(name: String) {
            detailsItems.add(DetailsItem(name, null, null, null, null))
        }

        fun add(name: String, value: String) {
            detailsItems.add(DetailsItem(name, value, null, null, null))
        }

        /**
         * With a link, the provider name becomes an HTML anchor that DetailHolder renders as
         * clickable, and the row also opens the link when tapped. Without a link, the plain
         * provider name is used and there is no click. Rate and votes fill the other labels in
         * both cases.
         */
        fun add(rating: Rating) {
            rating.link()?.apply {
                detailsItems.add(
                    DetailsItem(
                        null,
                        "<a href=\"$this\">${C.name(rating.provider)}</a>",
                        rating.rate(),
                        rating.votes(),
                        this
                    )
                )
            }
                ?: detailsItems.add(DetailsItem(null, C.name(rating.provider), rating.rate(), rating.votes(), null))
        }

        /**
         * An empty, non-null name selects the name/value layout, so the link's HTML goes into the
         * value column.
         */
        fun add(link: Link) {
            detailsItems.add(DetailsItem("", link.html(), null, null, link.link()))
        }

    }

    /**
     * The defaults stay in place until onCreateView binds actions to this fragment.
     */
    private var startZooming: () -> Unit = StartZoomingAction

    private var endZooming: () -> Unit = EndZoomingAction

    /**
     * Set in onCreateView with a reference to this fragment. It stays null before the view exists.
     */
    internal var updateAlpha: Consumer<Int>? = null

    /**
     * The context is held through a WeakReference, so a click after the context is collected
     * starts nothing.
     */
    class DetailHolder(private val context: WeakReference<Context>, itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val value: TextView = itemView.findViewById(R.id.value)
        private val label1: TextView = itemView.findViewById(R.id.label1)
        private val label2: TextView = itemView.findViewById(R.id.label2)
        private val label3: TextView = itemView.findViewById(R.id.label3)

        /**
         * The name decides the layout. Named rows show the value and hide the three labels, and
         * unnamed rows do the reverse. Both branches clear the unused views' text, so recycled
         * rows show nothing stale. A click listener is attached only for a non-blank link.
         */
        internal fun update(item: DetailsItem) {
            text(name, item.name)
            if (item.name != null) {
                text(value, item.label1)
                text(label1, null)
                text(label2, null)
                text(label3, null)
                value.visibility = View.VISIBLE
                label1.visibility = View.GONE
                label2.visibility = View.GONE
                label3.visibility = View.GONE
            } else {
                text(value, null)
                text(label1, item.label1)
                text(label2, item.label2)
                text(label3, item.label3)
                value.visibility = View.GONE
                label1.visibility = View.VISIBLE
                label2.visibility = View.VISIBLE
                label3.visibility = View.VISIBLE
            }
            val link = item.link
            if (link != null && link.isNotBlank()) itemView.setOnClickListener {
                // protocol-relative links get https
                val url = (if (link.startsWith("//")) "https:" else "") + link
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context.get()?.startActivity(intent)
            }
        }

        /**
         * Labels containing "<a " are rendered as HTML with LinkMovementMethod, so the anchor is
         * tappable. Plain text resets the movement method, so a recycled view stops handling
         * links.
         */
        private fun text(view: TextView, label: String?) {
            if (label?.contains("<a ") == true) {
                view.text = Helpers.fromHtml(label)
                view.movementMethod = LinkMovementMethod.getInstance()
            } else {
                view.text = label
                view.movementMethod = null
            }
        }

    }

    /**
     * name null selects the rating layout. label1 is either the value or the first rating label,
     * and link is opened on row click.
     */
    data class DetailsItem(
        var name: String?,
        var label1: String?,
        val label2: String?,
        val label3: String?,
        var link: String?
    )

    companion object {
        const val TAG = "DetailsFragment"
        internal const val HIDE_THRESHOLD = 100

        /**
         * Fixes both which crafts are shown and the order of their sections.
         */
        internal val craftOrder: List<String> = listOf(
            "vKA_JCRKT7-fTFOvsz_7Kg", "haeeb709TV-7RGLxtdOpbA", "poSMIZNsTVyhHweKgQ02IQ",
            "T6_4jfyzT7Wr4vRSCtt4AQ", "IUC4vKeIRCqXKLZo7c6mdQ"
        )

        /**
         * Resolves each node's text through pool, skips ids not in pool, and adds the rest to the
         * set. A LinkedHashSet keeps first-seen order and does not add an element it already
         * holds.
         */
        internal fun resolve(pool: Map<String, Mem>, items: JsonNode, set: LinkedHashSet<Mem>) =
            items.mapNotNull { pool[it.asText()] }
                .forEach { set.add(it) }

    }
}
