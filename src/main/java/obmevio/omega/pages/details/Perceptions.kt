/*
 * Shows and edits a signed-in user's perception of the item held in the host's Mem, using rows of
 * text buttons inside one or more registered layouts. The host first calls onCreate and then
 * update or update_line for each layout, which fills per-layout maps of button groups and
 * controls. Later, build fetches the options, makes one button per option for each layout in the
 * group, and restores the stored choice through showPerception and selection. A tap updates the
 * buttons at once in a dim, pending colour, sends the change, and then confirms it in white or
 * rolls it back from the stored Mem state. WeakReference checks stop every callback once the host
 * view is gone.
 */
package obmevio.omega.pages.details

import android.graphics.Color
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import com.fasterxml.jackson.databind.JsonNode
import com.google.android.flexbox.FlexboxLayout
import java.io.IOException
import java.lang.ref.WeakReference
import obmevio.common.R
import obmevio.omega.Navigation
import obmevio.omega.UI
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Holder
import obmevio.omega.utils.gone
import obmevio.omega.utils.invisible
import obmevio.omega.utils.visible

/**
 * Holds the host only weakly, so each method and callback first reads ref and returns quietly when
 * the host has been collected.
 */
class Perceptions(view: ViewWithPerception) {

    val ref = WeakReference(view)

    /**
     * Keyed by the perceptions view passed to update or update_line, with the matching block as
     * the value; showBlock and hideBlock look up their argument as this key.
     */
    val blocks = HashMap<View, View>()

    /**
     * Each group map is keyed by the same perceptions view as blocks and holds that layout's row
     * for one group of options, so a single option gets one button per registered layout.
     */
    private var perceptionWish = HashMap<View, FlexboxLayout>()
    private var perceptionSeenLine1 = HashMap<View, FlexboxLayout>()
    private var perceptionSeenLine2 = HashMap<View, FlexboxLayout>()
    private var perceptionSeenLine3 = HashMap<View, FlexboxLayout>()
    private var perceptionRewatch = HashMap<View, FlexboxLayout>()
    /**
     * Holds the layout for the follow-up buttons that a tap response can carry; selection hides
     * these layouts and the tap's success callback fills them again.
     */
    internal var perceptionDetails = HashMap<View, FlexboxLayout>()

    /**
     * Lock and trash controls for each registered layout; showLockAndTrash shows them and the
     * trash success callback hides them.
     */
    internal var perceptionLock = HashMap<View, ImageButton>()
    internal var perceptionTrash = HashMap<View, ImageButton>()

    /**
     * The "when" id last taken from a perception_set response or confirmed by send; it goes out
     * with every perception_set call and marks the matching follow-up button in white.
     */
    internal var whenItWas: String? = null
    /**
     * Changed only by lock when its isSet argument is true; the lock icon and the value sent on
     * the next lock tap are both taken from it.
     */
    internal var isLocked = false
    /**
     * Resource ids looked up in onCreate; they stay 0 until onCreate runs, and also when the name
     * is not found.
     */
    private var drawableLockClose: Int = 0
    private var drawableLockOpen: Int = 0

    /**
     * One flag for every block, so after hideBlock on any block, hideBlock on another does nothing
     * until showBlock clears it.
     */
    var blocksHidden = false

    /**
     * Call this before build, because lock needs the drawable ids set here; it returns early,
     * leaving them 0, if the host, activity or resources are missing.
     */
    fun onCreate() {
        val context = ref.get() ?: return
        val packageName = context.getActivity()?.packageName ?: return
        val resources = context.getResources() ?: return
        drawableLockClose = resources.getIdentifier("ic_lock_24dp", "drawable", packageName)
        drawableLockOpen = resources.getIdentifier("ic_lock_open_24dp", "drawable", packageName)
    }

    /**
     * Hides every registered block but leaves all maps and buttons as they are.
     */
    fun hide() {
        gone(blocks.values)
    }

    // Returning true skips loading the follow-up questions after a selection.
    internal var onSelection: (() -> Boolean)? = null

    /**
     * Hides all blocks when clazz is null or empty or no user is signed in. Otherwise it clears
     * the old buttons, shows the blocks, sets the lock state from Mem, and requests the option
     * list for clazz; the response builds new buttons and then shows the stored selection.
     */
    fun build(clazz: String?) {
        if (clazz.isNullOrEmpty() || !Person.isAuthenticated()) {
            gone(blocks.values)
        } else {
            // The details layouts are not cleared here; selection hides them once the response
            // arrives.
            for (perception in perceptionSeenLine1.values) {
                perception.removeAllViews()
            }
            for (perception in perceptionSeenLine2.values) {
                perception.removeAllViews()
            }
            for (perception in perceptionSeenLine3.values) {
                perception.removeAllViews()
            }
            for (perception in perceptionRewatch.values) {
                perception.removeAllViews()
            }
            for (perception in perceptionWish.values) {
                perception.removeAllViews()
            }
            visible(blocks.values)
            val context = ref.get()
            if (context != null) {
                // Reads the lock flag from the host's Mem JSON, with false when the key is absent
                // or not a boolean, and commits it with isSet true, so the icon matches it and the
                // background is cleared.
                lock(context.mem().json().path("VrreqOcnSS-QXy2GSybVuQ").asBoolean(false), true)
                Function.async("list2")
                    .p("ref", clazz)
                    .p("context", "hd1OgVEIT4mm4H-8dbx_mw")
                    .http(context.fragment(), Processor { json ->
                        json.path("inside")
                    }, object : Consumer<JsonNode> {
                        override fun accept(json: JsonNode?) {
                            // Any response that is not a JSON array leaves the layouts empty and
                            // adds no trash listener.
                            if (json != null && json.isArray) {
                                val context = ref.get() ?: return
                                if (context.isDead()) return
                                // Maps each option id to all buttons made for it, one for each
                                // layout in its group; the trash listeners, every tap listener and
                                // showPerception share this one map.
                                val perceptions = HashMap<String, MutableList<Button>>(10)
                                // Trash listeners are set again on every response so that they
                                // hold the new map, not the one from an earlier build.
                                for (trash in perceptionTrash.values) {
                                    setupTrash(trash, perceptions)
                                }
                                // Children whose id is not listed below make no button. Each
                                // listed id adds one button to every layout of its group and makes
                                // that layout visible.
                                for (child in json) {
                                    val res = Mem.of(child)
                                    when (res.id()) {
                                        "fWXaAzeYSUKsO1BAy9Vzlg" -> {
                                            for (perception in perceptionWish.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "YG2-M-QURmeybNoqjq0PBw" -> {
                                            // The id used here gets a "-" label instead of its own
                                            // label and uneven padding (15 on the left, 25 on the
                                            // right); the "+" case further down mirrors it with 25
                                            // and 15.
                                            for (perception in perceptionWish.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                btn.setPadding(15, 0, 25, 15)
                                                btn.text = "-"
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "nGyFh_IiQlqEGHtm_Z-88Q" -> {
                                            for (perception in perceptionWish.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                btn.setPadding(25, 0, 15, 15)
                                                btn.text = "+"
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "lbZqTtXhSYiczHmQvK_a1g" -> {
                                            for (perception in perceptionSeenLine1.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "vvJ-DtlPQQmqNAOpianc2g" -> {
                                            for (perception in perceptionSeenLine1.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "iyALdKwoQ2-GimDhqCLhFA" -> {
                                            for (perception in perceptionSeenLine1.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                btn.setPadding(15, 0, 25, 15)
                                                btn.text = "-"
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "ZsHel_uxQJif4-kYZSOPtg" -> {
                                            for (perception in perceptionSeenLine1.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                btn.setPadding(25, 0, 15, 15)
                                                btn.text = "+"
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "0BjJ-5vLRwiD72TCPMlPvQ" -> {
                                            for (perception in perceptionSeenLine2.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "PHVDXVtRR-an1gR6h4qxMQ" -> {
                                            for (perception in perceptionSeenLine2.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "HaSYuBBMTVG8lZSpJCZAEg" -> {
                                            for (perception in perceptionSeenLine3.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                visible(perception).addView(btn)
                                            }
                                        }
                                        "hHb2SovsQdWSRyJ6MD23Dw" -> {
                                            for (perception in perceptionRewatch.values) {
                                                val btn = createButton(res, perceptions) ?: continue
                                                // Buttons in the rewatch layouts are added while
                                                // those layouts stay hidden; only selection shows
                                                // them, and only for certain choices.
                                                gone(perception).addView(btn)
                                            }
                                        }
                                    }
                                }
                                // Runs once, after every button exists, so the stored choice can
                                // be marked on all of them.
                                showPerception(perceptions)
                            }
                        }
                    }, object : Consumer<IOException> {
                        override fun accept(e: IOException) {
                            Log.e("DetailsFragment", "" + e.message, e)
                            val context = ref.get() ?: return
                            context.showSnackbar(R.string.connection_error)
                        }
                    })
            }
        }
    }

    /**
     * Restores the saved state from the host's Mem, the stored choice plus the boolean stored
     * under the rewatch option's id, as confirmed white buttons, without writing anything back to
     * Mem.
     */
    private fun showPerception(perceptions: Map<String, List<Button>>) {
        val context = ref.get() ?: return
        val res = context.mem()
        val id = res.string("hd1OgVEIT4mm4H-8dbx_mw")
        val rewatch = res.json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
        selection(id, rewatch, perceptions, true, false)
    }

    /**
     * Puts the found layout into map only when it is not null, but still returns the lookup result
     * so the caller can set its visibility.
     */
    private fun prepare(map: MutableMap<View, FlexboxLayout>, block: View, id: Int): FlexboxLayout {
        val element = block.findViewById<FlexboxLayout>(id)
        if (element != null) {
            map[block] = element
        }
        return element
    }

    /**
     * On a tap, both trash buttons darken while the clear request runs. On success, every button
     * returns to grey, the lock is committed as open, and the lock, trash and details views are
     * hidden. On failure, only the trash backgrounds are reset, so the choice and Mem stay as they
     * were.
     */
    private fun setupTrash(btn: ImageButton, perceptions: Map<String, List<Button>>) {
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = ref.get() ?: return
                if (context.isPerceptionHidden()) return
                for (trash in perceptionTrash.values) {
                    trash.setBackgroundColor(lightUpColor())
                }
                // Clears the perception by sending a fixed perception id together with the current
                // whenItWas; the Processor returns null because the response body is not used.
                Function.async("perception_set")
                    .p("subject", context.mem().id())
                    .p("perception", "f-349JdnSjCgmJeiPVMpBQ")
                    .p("when", whenItWas)
                    .httpWithClearCache(context.fragment(), Processor { null }, object : Consumer<Void> {
                        override fun accept(void: Void?) {
                            if (ref.get() == null) return
                            for (trash in perceptionTrash.values) {
                                trash.setBackgroundColor(Color.TRANSPARENT)
                            }
                            // Only the buttons show the cleared state here, and Mem is not
                            // rewritten, so a later showSelection or build can show the old choice
                            // again.
                            for (list in perceptions.values) {
                                normal(list)
                            }
                            lock(false, true)
                            gone(perceptionTrash.values)
                            gone(perceptionLock.values)
                            gone(perceptionDetails.values)
                        }
                    }, object : Consumer<IOException> {
                        override fun accept(e: IOException) {
                            Log.e("DetailsFragment", "" + e.message, e)
                            val context = ref.get() ?: return
                            context.showSnackbar(R.string.connection_error)
                            UI.dispatch(Runnable {
                                for (trash in perceptionTrash.values) {
                                    trash.setBackgroundColor(Color.TRANSPARENT)
                                }
                            })
                        }
                    })
            }
        })
    }

    /**
     * Attaches a listener that asks for the opposite of isLocked and commits the new state only
     * when the request succeeds; the same button is returned so update can store it.
     */
    private fun setupLock(btn: ImageButton): ImageButton {
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = ref.get() ?: return
                if (context.isPerceptionHidden()) return
                val state = !isLocked
                Function.async("perception_security")
                    .p("object", context.mem().id())
                    .p("lock", state)
                    .httpNoCache(Perceptions::class.java, Processor { null }, object : Consumer<Void> {
                        override fun accept(void: Void?) {
                            if (ref.get() == null) return
                            lock(state, true)
                        }
                    }, object : Consumer<IOException> {
                        override fun accept(e: IOException) {
                            Log.e("DetailsFragment", "" + e.message, e)
                            val context = ref.get() ?: return
                            context.showSnackbar(R.string.connection_error)
                            UI.dispatch(Runnable {
                                // On failure this calls lock again with the current isLocked,
                                // which clears the background and keeps the icon.
                                lock(isLocked, true)
                            })
                        }
                    })
            }
        })
        return btn
    }

    /**
     * Registers a layout that uses the normal view ids. The block mapping is recorded even when
     * the host is gone, but the controls are looked up only while it exists; the option groups
     * start invisible, keeping their space, and details, lock and trash start gone.
     */
    fun update(perceptions: View?, block: View?) {
        if (perceptions == null || block == null) return
        blocks[perceptions] = block
        if (ref.get() == null) return
        invisible(prepare(perceptionWish, perceptions, R.id.perception_wish))
        invisible(prepare(perceptionSeenLine1, perceptions, R.id.perception_seen1))
        invisible(prepare(perceptionSeenLine2, perceptions, R.id.perception_seen2))
        invisible(prepare(perceptionSeenLine3, perceptions, R.id.perception_seen3))
        invisible(prepare(perceptionRewatch, perceptions, R.id.perception_rewatch))
        gone(prepare(perceptionDetails, perceptions, R.id.perception_details))
        // The lock and trash views must exist and be ImageButtons, or this throws.
        perceptionLock[perceptions] = gone(setupLock(perceptions.findViewById(R.id.perception_lock)))
        perceptionTrash[perceptions] = gone(perceptions.findViewById<ImageButton>(R.id.perception_trash)) as ImageButton
    }

    /**
     * Works like update but with the "_line" view ids, so both kinds of layout can be registered
     * at once and share every map.
     */
    fun update_line(perceptions: View?, block: View?) {
        if (perceptions == null || block == null) return
        blocks[perceptions] = block
        if (ref.get() == null) return
        invisible(prepare(perceptionWish, perceptions, R.id.perception_wish_line))
        invisible(prepare(perceptionSeenLine1, perceptions, R.id.perception_seen1_line))
        invisible(prepare(perceptionSeenLine2, perceptions, R.id.perception_seen2_line))
        invisible(prepare(perceptionSeenLine3, perceptions, R.id.perception_seen3_line))
        invisible(prepare(perceptionRewatch, perceptions, R.id.perception_rewatch_line))
        gone(prepare(perceptionDetails, perceptions, R.id.perception_details_line))
        perceptionLock[perceptions] = gone(setupLock(perceptions.findViewById(R.id.perception_lock_line)))
        perceptionTrash[perceptions] = gone(perceptions.findViewById<ImageButton>(R.id.perception_trash_line)) as ImageButton
    }

    /**
     * Registers the new button under the option's id in perceptions and gives it a tap handler. On
     * a tap, the choice is shown at once in dark grey, perception_set is sent, and the success
     * callback marks the choice in white and saves it, while a failure brings back the saved
     * state.
     */
    private fun createButton(res: Mem, perceptions: MutableMap<String, MutableList<Button>>): Button? {
        val btn = createButton() ?: return null
        var list = perceptions[res.id()]
        if (list == null) {
            list = ArrayList()
            perceptions[res.id()] = list
        }
        list.add(btn)
        btn.text = res.label()
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = ref.get() ?: return
                if (context.isPerceptionHidden()) return
                // Tapping the rewatch option keeps the stored choice and only flips the stored
                // boolean; tapping any other option keeps the boolean and changes the choice.
                val rewatch = context.mem().json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
                if ("hHb2SovsQdWSRyJ6MD23Dw" == res.id()) {
                    selection(context.mem().string("hd1OgVEIT4mm4H-8dbx_mw"), !rewatch, perceptions, false, false)
                } else {
                    selection(res.id(), rewatch, perceptions, false, false)
                }
                // Carries the response from the Processor to the success Consumer, but only when
                // the response has an "ask" field, because the Processor itself passes null on.
                val holder = Holder.create<Any?>()
                Function.async("perception_set")
                    .p("subject", context.mem().id())
                    .p("perception", res.id())
                    .p("when", whenItWas)
                    .httpWithClearCache(context.fragment(), Processor { json ->
                        if (json.has("ask")) {
                            holder.obj(json)
                        }
                        null
                    }, object : Consumer<Void> {
                        override fun accept(void: Void?) {
                            val context = ref.get()
                            if (context != null) {
                                val rewatch = context.mem().json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
                                if ("hHb2SovsQdWSRyJ6MD23Dw" == res.id()) {
                                    // The second call to selection uses isSet and doSet, so it
                                    // writes the choice and the boolean into Mem and
                                    // Navigation.perceptionSelected; after that, showSelection
                                    // restores this state.
                                    selection(context.mem().string("hd1OgVEIT4mm4H-8dbx_mw"), !rewatch, perceptions, true, true)
                                } else {
                                    selection(res.id(), rewatch, perceptions, true, true)
                                }
                            }
                            val onSel = onSelection
                            // The hook is called only on success, after Mem is updated, and before
                            // the details are built.
                            if (onSel != null && onSel()) return
                            val perception = ref.get() ?: return
                            if (perception.isDead()) return
                            if (holder.isSet()) {
                                val json = holder.obj() as JsonNode
                                val time = json.path("time").asText()
                                // Replaces whenItWas with the response's "when" text, or with null
                                // when that field is missing, before the buttons are built, so
                                // prepareButton can mark the one that matches.
                                whenItWas = json.path("when").asText(null)
                                val buttonsList = HashMap<String, MutableList<Button>>(json.size())
                                // Old follow-up buttons are removed first; then each node of "ask"
                                // makes one button in every details layout, and those buttons
                                // share one sameButtons list.
                                for (layout in perceptionDetails.values) {
                                    layout.removeAllViews()
                                }
                                for (node in json.path("ask")) {
                                    val whenMem = Mem(node)
                                    val sameButtons = ArrayList<Button>()
                                    for (block in perceptionDetails.values) {
                                        prepareButton(block, whenMem, time, buttonsList, sameButtons)
                                    }
                                }
                            }
                        }
                    }, object : Consumer<IOException> {
                        override fun accept(e: IOException) {
                            Log.e("DetailsFragment", "" + e.message, e)
                            val context = ref.get()
                            context?.showSnackbar(R.string.connection_error)
                            // Brings back the last saved state from Mem, which undoes the dark
                            // grey preview made before the request.
                            if (ref.get() != null) {
                                UI.dispatch(Runnable {
                                    showSelection(perceptions)
                                })
                            }
                        }
                    })
            }
        })
        return btn
    }

    /**
     * Adds a follow-up button for whenMem to block and records it under whenMem's id in
     * buttonsList and in sameButtons. When whenMem's id equals whenItWas, the button starts white,
     * so an earlier answer still shows.
     */
    internal fun prepareButton(block: FlexboxLayout, whenMem: Mem, time: String, buttonsList: MutableMap<String, MutableList<Button>>, sameButtons: MutableList<Button>) {
        val btn = createButton() ?: return
        btn.text = whenMem.label()
        visible(block).addView(btn)
        var list = buttonsList[whenMem.id()]
        if (list == null) {
            list = ArrayList()
            buttonsList[whenMem.id()] = list
        }
        list.add(btn)
        sameButtons.add(btn)
        if (whenMem.id() == whenItWas) {
            highlight(btn)
        }
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = ref.get() ?: return
                if (context.isPerceptionHidden()) return
                // Resets every follow-up button to grey and darkens the copies of this one in each
                // layout as pending, and only then sends the change.
                normal(buttonsList.values)
                lightUp(sameButtons, false)
                send(context.mem(), whenMem, time, buttonsList, sameButtons)
            }
        })
    }

    /**
     * Sends the chosen "when" id together with the time value from the same response. On success,
     * whenItWas is set and this button's copies turn white; on failure, the white mark goes back
     * to the buttons of the earlier whenItWas, if there was one.
     */
    private fun send(mem: Mem, whenMem: Mem, time: String, buttonsList: Map<String, List<Button>>, sameButtons: List<Button>) {
        Function.async("perception_when")
            .p("subject", mem.id())
            .p("time", time)
            .p("when", whenMem.id())
            .httpNoCache(Perceptions::class.java, Processor { null }, object : Consumer<Void> {
                override fun accept(json: Void?) {
                    if (ref.get() == null) return
                    whenItWas = whenMem.id()
                    normal(buttonsList.values)
                    lightUp(sameButtons, true)
                }
            }, object : Consumer<IOException> {
                override fun accept(e: IOException) {
                    Log.e("DetailsFragment", "" + e.message, e)
                    val context = ref.get() ?: return
                    context.showSnackbar(R.string.connection_error)
                    normal(buttonsList.values)
                    val previous = whenItWas
                    if (previous != null) {
                        highlight(buttonsList[previous])
                    }
                }
            })
    }

    /**
     * Returns null without the host. Otherwise it makes a single-line button with no minimum
     * width, mixed-case text and the host's selectable background, in the grey unselected colour,
     * ready to be added to a FlexboxLayout.
     */
    private fun createButton(): Button? {
        val context = ref.get() ?: return null
        val btn = Button(context.getActivity())
        btn.isAllCaps = false
        btn.setSingleLine()
        btn.setMaxLines(1)
        btn.setPadding(20, 0, 20, 15)
        btn.minWidth = 0
        btn.minimumWidth = 0
        // Uses 16sp text on API level JELLY_BEAN (16) and lower, and 20sp on later levels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }
        btn.setBackgroundResource(context.selectableItemBackground())
        val params = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(5, 0, 5, 0)
        params.minWidth = 0
        btn.layoutParams = params
        normal(btn)
        return btn
    }

    /**
     * Does nothing unless hideBlock moved a block and the argument is a registered key; it then
     * slides the mapped block back to translationY 0 and sets its view alpha and background alpha
     * to full.
     */
    fun showBlock(block: View?) {
        if (block == null) return
        val perceptions = blocks[block]
        if (blocksHidden && perceptions != null) {
            blocksHidden = false
            perceptions.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .start()
            perceptions.alpha = 1.0f
            // Sets the background drawable's alpha, which needs a background; a view with no
            // background would make this throw.
            perceptions.background.alpha = 255
        }
    }

    /**
     * With animated true, the block slides up by its bottom value, so a block whose bottom is 120
     * px ends at translationY -120. With animated false, y is set straight to -bottom. The flag is
     * set even when the argument is not a registered key.
     */
    fun hideBlock(block: View?, animated: Boolean) {
        if (block == null) return
        val perceptions = blocks[block]
        if (!blocksHidden) {
            blocksHidden = true
            if (perceptions != null) {
                if (animated) {
                    perceptions.animate()
                        .translationY(-perceptions.bottom.toFloat())
                        .setInterpolator(AccelerateInterpolator())
                        .start()
                    perceptions.alpha = 1.0f
                    perceptions.background.alpha = 255
                } else {
                    perceptions.y = -perceptions.bottom.toFloat()
                }
            }
        }
    }

    /**
     * Marks the choice and the boolean stored in Mem in white and writes the same values back to
     * Mem.
     */
    internal fun showSelection(perceptions: Map<String, List<Button>>) {
        val context = ref.get() ?: return
        val rewatch = context.mem().json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)
        selection(context.mem().string("hd1OgVEIT4mm4H-8dbx_mw"), rewatch, perceptions, true, true)
    }

    /**
     * Resets every option button to grey and hides the details, then marks value and its paired
     * buttons: white with isSet, dark grey without it. For example, value "YG2-M-QURmeybNoqjq0PBw"
     * lights it together with "fWXaAzeYSUKsO1BAy9Vzlg", shows lock and trash, sets
     * Navigation.wishesUpdated and hides rewatch. With doSet, Mem and
     * Navigation.perceptionSelected get value and rewatch.
     */
    internal fun selection(value: String?, rewatch: Boolean, perceptions: Map<String, List<Button>>, isSet: Boolean, doSet: Boolean) {
        for (buttons in perceptions.values) {
            normal(buttons)
        }
        gone(perceptionDetails.values)
        // A null or empty value leaves everything grey and returns before any Mem write, even when
        // doSet is true.
        if (value.isNullOrEmpty()) return
        // The rewatch layouts and their button are shown first; any of the three wish ids later in
        // this method hides those layouts again.
        if (rewatch) {
            visible(perceptionRewatch.values)
            lightUp(perceptions["hHb2SovsQdWSRyJ6MD23Dw"], isSet)
        }
        when (value) {
            "lbZqTtXhSYiczHmQvK_a1g",
            "vvJ-DtlPQQmqNAOpianc2g" -> {
                lightUp(perceptions[value], isSet)
                showLockAndTrash()
                visible(perceptionRewatch.values)
            }
            "iyALdKwoQ2-GimDhqCLhFA" -> {
                lightUp(perceptions["lbZqTtXhSYiczHmQvK_a1g"], isSet)
                lightUp(perceptions["iyALdKwoQ2-GimDhqCLhFA"], isSet)
                showLockAndTrash()
                visible(perceptionRewatch.values)
            }
            "ZsHel_uxQJif4-kYZSOPtg" -> {
                lightUp(perceptions["ZsHel_uxQJif4-kYZSOPtg"], isSet)
                lightUp(perceptions["vvJ-DtlPQQmqNAOpianc2g"], isSet)
                showLockAndTrash()
                visible(perceptionRewatch.values)
            }
            "nGyFh_IiQlqEGHtm_Z-88Q" -> {
                lightUp(perceptions["nGyFh_IiQlqEGHtm_Z-88Q"], isSet)
                lightUp(perceptions["fWXaAzeYSUKsO1BAy9Vzlg"], isSet)
                showLockAndTrash()
            }
            "YG2-M-QURmeybNoqjq0PBw" -> {
                lightUp(perceptions["fWXaAzeYSUKsO1BAy9Vzlg"], isSet)
                lightUp(perceptions["YG2-M-QURmeybNoqjq0PBw"], isSet)
                showLockAndTrash()
            }
            else -> {
                lightUp(perceptions[value], isSet)
                showLockAndTrash()
            }
        }
        if ("nGyFh_IiQlqEGHtm_Z-88Q" == value ||
                "YG2-M-QURmeybNoqjq0PBw" == value ||
                "fWXaAzeYSUKsO1BAy9Vzlg" == value) {
            Navigation.wishesUpdated = true
            gone(perceptionRewatch.values)
        }
        val context = ref.get()
        if (context != null && doSet) {
            val json = context.mem().json()
            json.put("hHb2SovsQdWSRyJ6MD23Dw", rewatch)
            json.put("hd1OgVEIT4mm4H-8dbx_mw", value)
            Navigation.perceptionSelected[context.mem().id()] = value
        }
    }

    private fun lightUp(buttons: List<Button>?, isSet: Boolean) {
        if (isSet) {
            highlight(buttons)
        } else {
            light(buttons)
        }
    }

    private fun lightUp(btn: Button?, isSet: Boolean) {
        if (isSet) {
            highlight(btn)
        } else {
            light(btn)
        }
    }

    private fun showLockAndTrash() {
        visible(perceptionLock.values)
        visible(perceptionTrash.values)
    }

    /**
     * When isSet is false, isLocked stays as it is and only the dimmed background is shown. When
     * isSet is true, the background is cleared.
     */
    internal fun lock(lock: Boolean, isSet: Boolean) {
        // The icon comes from isLocked and not from the lock argument, so a preview with isSet
        // false keeps the committed icon.
        if (isSet) isLocked = lock
        for (perception in perceptionLock.values) {
            perception.setBackgroundColor(if (isSet) Color.TRANSPARENT else lightUpColor())
            perception.setImageResource(if (isLocked) drawableLockClose else drawableLockOpen)
        }
    }

    /**
     * Text colours carry the state: white marks a confirmed choice, dark grey (lightUpColor) a
     * pending one, and grey an unselected one; each helper skips null lists and buttons.
     */
    private fun highlight(buttons: List<Button>?) {
        if (buttons != null) {
            for (btn in buttons) {
                highlight(btn)
            }
        }
    }

    private fun highlight(btn: Button?) {
        if (btn != null) {
            btn.setTextColor(Color.WHITE)
        }
    }

    private fun light(buttons: List<Button>?) {
        if (buttons != null) {
            for (btn in buttons) {
                light(btn)
            }
        }
    }

    private fun light(btn: Button?) {
        if (btn != null) {
            btn.setTextColor(lightUpColor())
        }
    }

    /**
     * Resets the buttons in every list, for example all values of an id-to-buttons map.
     */
    private fun normal(buttons: Collection<List<Button>>?) {
        if (buttons != null) {
            for (btn in buttons) {
                normal(btn)
            }
        }
    }

    private fun normal(buttons: List<Button>?) {
        if (buttons != null) {
            for (btn in buttons) {
                normal(btn)
            }
        }
    }

    private fun normal(btn: Button?) {
        if (btn != null) {
            btn.setTextColor(Color.GRAY)
        }
    }

    /**
     * The dark grey used for pending buttons and for busy backgrounds on the lock and trash
     * controls.
     */
    internal fun lightUpColor(): Int = Color.DKGRAY
}
