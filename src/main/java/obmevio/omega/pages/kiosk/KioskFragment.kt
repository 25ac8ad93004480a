/*
 * Loads the kiosk views from the server when the fragment is created and shows them as pager
 * pages. load sends an async "list_with_details" call, and its processor keeps only the response's
 * "inside" array. A successful result goes to processLoadedData, while an IO failure is logged and
 * shows a connection-error snackbar. processLoadedData replaces the views state, refreshes the
 * adapter and label, and moves the pager to the page initPage picks.
 */
package obmevio.omega.pages.kiosk

import android.os.Bundle
import android.util.Log
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.common.R
import obmevio.omega.Json
import obmevio.omega.fragments.GroupsFragment
import obmevio.omega.fragments.ViewState
import obmevio.omega.fragments.ViewsState
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.ID
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.weak

class KioskFragment : GroupsFragment() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        load()
    }

    fun load() {
        // Built from the views model's class id and two fixed ids with ID.join; the same value is
        // sent as both direction and doJoin.
        val direction = ID.join(ID.join("-sgpK4tPQbyypnup7C6Uog", mViewsModel.classId), "0nZMbMC7TZmA-_iOmN9Ckw")
        val details = arrayOf(
            "SeBoOFVlTXWzqIWlwlJWpQ",
            "jpCXXb14RkKDgNl7t7hWkw",
            "QojewS5MQJqAtZRYUhvrxw",
        )
        // The callbacks go through ref with ?., so they do nothing when it yields null.
        val ref by weak(this)
        Function.async("list_with_details")
            .p("subject", "WttaLvW-S0iMa8vyfByJbQ")
            .p("direction", direction)
            .p("details", *details)
            .p("doJoin", direction)
            .http(this,
                Processor<JsonNode, JsonNode> {
                    // If "inside" is missing or is not an array, an empty array is passed on, and
                    // the pager then has no pages.
                    it.path("inside").let { views ->
                        if (views.isArray) views else {
                            Log.i("GroupsFragment", "wrong kiosk params")
                            Json.mapper.createArrayNode()
                        }
                    }
                },
                Consumer<JsonNode> {
                    ref?.processLoadedData(it)
                },
                Consumer<java.io.IOException> {
                    Log.e("GroupsFragment", "" + it.message, it)
                    ref?.showSnackbar(R.string.connection_error)
                }
            )
    }

    private fun processLoadedData(views: JsonNode) {
        // Each element must be an object node, otherwise the cast throws. A view may name the card
        // page class that shows it.
        mViewsState = ViewsState(views.map { ViewState(Mem.of(it as ObjectNode), it.path("viewClass").asText(null)) })
        // The adapter must learn of the new views before the pager is moved, or the target page
        // may not exist yet.
        adapter.notifyDataSetChanged()
        currentPosition = initPage()
        updateLabel()
        pager?.setCurrentItem(currentPosition, false)
    }

    override fun initPage(): Int {
        // Picks the first view whose field, split on ';' with trailing empty parts dropped, has
        // exactly three parts with "!" last. For example, "a;b;!;;" trims to [a, b, !] and
        // matches. A missing field gives [""], which trims to an empty list and does not match. If
        // nothing matches, page 0 is used.
        return mViewsState?.views.orEmpty().indexOfFirst {
            val strings = it.path("jpCXXb14RkKDgNl7t7hWkw").asText("").split(";")
            val lastIndexOf = strings.indexOfLast { it.isNotEmpty() }
            val filtered = if (lastIndexOf < 0) {
                emptyList()
            } else {
                strings.subList(0, lastIndexOf + 1)
            }
            filtered.let { list -> list.size == 3 && "!" == list[2] }
        }.takeUnless { it < 0 } ?: 0
    }
}
