/*
 * Builds a screen with two swipeable card stacks that show the same items in separate random
 * orders. Both stack layout managers get identical settings, then one asynchronous request is
 * sent. Its processor collects item nodes into a pool and turns set nodes into copies of pooled
 * items. The success callback shuffles two copies of the result and attaches them to the stacks.
 */
package obmevio.omega.pages.wtw

import android.os.Bundle
import android.view.animation.LinearInterpolator

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.databind.JsonNode
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.Logs

class WhatToWatchActivity : AppCompatActivity() {

    /**
     * Two managers are needed because a RecyclerView layout manager can be attached to only one
     * view at a time; each is created on first use.
     */
    private val manager1 by lazy {
        CardStackLayoutManager(this)
    }

    private val manager2 by lazy {
        CardStackLayoutManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.what_to_watch_activity)
        setupCardStackView()
    }

    private fun setupCardStackView() {
        // 1 UI
        manager1.apply {
            setStackFrom(StackFrom.TopAndRight)
            setVisibleCount(3)
            setTranslationInterval(8.0f)
            setScaleInterval(0.95f)
            setSwipeThreshold(0.3f)
            setMaxDegree(20.0f)
            setDirections(Direction.HORIZONTAL)
            setCanScrollHorizontal(true)
            setCanScrollVertical(true)
            setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
            setOverlayInterpolator(LinearInterpolator())
        }
        // 2 UI
        manager2.apply {
            setStackFrom(StackFrom.TopAndRight)
            setVisibleCount(3)
            setTranslationInterval(8.0f)
            setScaleInterval(0.95f)
            setSwipeThreshold(0.3f)
            setMaxDegree(20.0f)
            setDirections(Direction.HORIZONTAL)
            setCanScrollHorizontal(true)
            setCanScrollVertical(true)
            setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
            setOverlayInterpolator(LinearInterpolator())
        }
        // DATA
        Logs.d(this,"data: oracle")
        // Filled by the processor and read by processSet. A set entry whose ref is not yet pooled
        // when its node arrives is dropped, so item nodes must come before the set nodes that
        // point at them.
        val pool : MutableMap<String, Mem> = HashMap(500)
        val list : MutableList<Mem> = ArrayList(500)
        Function.async("oracle").p("context", "GRtou1sGQr-n88G1RkVxRQ").p("limit", 10)
            .p("details", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA").http(this,
                // PROCESS
                object : Processor<JsonNode, Void?> {
                    override fun process(node: JsonNode): Void? {

                        Logs.d(this@WhatToWatchActivity,"data: ${node}")
                        val mem = Mem.json(node)
                        // Nodes with this fixed id are ignored. A node with a p field is pooled
                        // under its id. A node with isBest but no p adds the entries of both named
                        // arrays, each tagged with the same isBest flag, which is false when
                        // missing or not convertible.
                        if ("VU60gBKwSPWa14xQXZM96A" != mem.id()) {
                            if (node.has("p")) {
                                pool.put(mem.id(), mem)
                            } else if (node.has("isBest")) {
                                val isBest = node.path("isBest")
                                    .asBoolean(false)
                                processSet(
                                    pool,
                                    node.path("hrMMsqCxT4qJUx4amNjb6g"),
                                    isBest,
                                    list
                                )
                                processSet(
                                    pool,
                                    node.path("M4Vto_MDTFiVy89eDvbIew"),
                                    isBest,
                                    list
                                )
                            }
                        }
                        return null
                    }
                },// SUCCESS
                Consumer {
                    // LIST 1
                    val list1: List<Mem> = ArrayList(list)
                    // LIST 2
                    val list2: List<Mem> = ArrayList(list)
                    // SHUFFLE LISTS
                    Collections.shuffle(list1)
                    Collections.shuffle(list2)
                    Logs.d(this,"data: UI")
                    // With no collected items neither stack gets a manager or adapter, so both
                    // stay empty.
                    if (!list.isEmpty()) {
                        findViewById<CardStackView>(R.id.cardStackView1).apply {
                            layoutManager = manager1
                            adapter = CardStackAdapter(list1)
                        }
                        findViewById<CardStackView>(R.id.cardStackView2).apply {
                            layoutManager = manager2
                            adapter = CardStackAdapter(list2)
                        }
                    }
                }, // ERROR
                Consumer {
                    println(it)
                })
    }

    /**
     * For each element of array whose ref matches a pooled id, appends a Mem.copy of that entry
     * with isBest written through the copy's JSON, not the pooled entry's. Unmatched refs are
     * skipped, and a repeated ref adds one copy per occurrence. For example, refs [A, X, A] with
     * only A pooled add two copies of A.
     */
    private fun processSet(
        pool: Map<String,Mem>,
        array: JsonNode,
        isBest: Boolean,
        list: MutableList<Mem>,
    ) {
        for (node in array) {
            val mem = pool[node.path("ref").asText("")]
            if (null != mem) {
                val copy = Mem.copy(mem.json())
                copy.json().put("isBest", isBest)
                list.add(copy)
            }
        }
    }
}
