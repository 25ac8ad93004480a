/*
 * Shows a person's library as tabs. load runs from onCreate and does two things: it fetches the
 * person's label and avatar for the toolbar, and it streams library entries over HTTP. Each
 * streamed item goes through processItem into the library map. A fixed marker id triggers
 * postProcessing, which sorts the map newest release first and stores the result in libraryView.
 * The last success callback builds the tab list, a chronicle tab followed by libraryView if it
 * exists, and newChild maps tab positions to fragments.
 */
package obmevio.omega.pages.library

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import java.io.IOException
import java.util.Collections
import java.util.Comparator

import obmevio.omega.Json
import obmevio.omega.R
import obmevio.omega.fragments.GroupsFragment
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.fragments.ViewState
import obmevio.omega.fragments.ViewsState
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.pages.ChronicleFragment
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

class LibraryFragment : GroupsFragment() {

	/**
	 * Stays null until postProcessing builds it, and goes back to null when the library is empty,
	 * so the tab list then has only the chronicle tab.
	 */
	internal var libraryView: ObjectNode? = null
	/**
	 * Entries are keyed by Mem id, so an item that arrives later with the same id replaces the
	 * earlier one.
	 */
	internal val library: MutableMap<String, Mem> = HashMap<String, Mem>(1000)

	override fun onCreate(state: Bundle?) {
		super.onCreate(state)
		load()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = super.onCreateView(inflater, container, savedInstanceState)

		actionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
			it.setDisplayShowHomeEnabled(true)
		}

		return view
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu_person_works, menu)
	}

	override fun activity(): LibraryActivity? = activity as LibraryActivity?

	private fun personId() = activity()?.personId()

	fun load() {
		if (personId() != null) {
			// The callbacks read the fragment through ref and do nothing when ref is null.
			val ref by weak(this)
			val node = Json.mapper.createObjectNode()
			node.put("ID", personId())
			Helpers.loadLabel(node, Consumer<ObjectNode> { node: ObjectNode ->
				ref?.let {
					// A null toolbar means there is no view to update, so the label is dropped.
					if (it.toolbar == null) return@let

					val mem = Mem.of(node)
					it.toolbar?.setTitle(mem.label())

					val avatar = mem.visualAvatar()
					val bar = it.actionBar
					if (mem.haveVisual() && bar != null) {
						val height = bar.getHeight()
						val context = it.context
						// The bar height is 0 before layout, and in that case no avatar is loaded.
						if (context != null && height > 0) {
							bar.setDisplayHomeAsUpEnabled(false)
							val rf by weak(ref)
							Glide.with(context)
									.asBitmap()
									.load(avatar)
									.into(object : SimpleTarget<Bitmap>(height, height) {
										override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
											rf?.let {
												val drawable = RoundedBitmapDrawableFactory.create(it.resources, resource)
												// For a square 96x96 bitmap the radius is 96 / 2 =
												// 48, which draws the logo as a circle.
												drawable.cornerRadius = Math.max(resource.width, resource.height) / 2.toFloat()
												it.actionBar?.setLogo(drawable)
											}
										}

										override fun onLoadCleared(placeholder: Drawable?) {
											// nothing to clear
										}
									})
						}
					}
				}
			})
		}

		// The stream only starts when the view model has a classId.
		mViewsModel?.classId?.let {
			val details = arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA", "wpokcQiMQPG0C3JPiFTCQg", "f5VR4LA4QGaBfMvLX4Bodw",
					"h8J4I1DeTc2RBZEc1J4jWg", "T_FTBnA-SZmaMfO7kTxVAQ", "TluxwFsoTJ-4qHTm3K2yBA", "6ZihyIJQQ02C_lbKklrVSw", "-RU3QjV4RmOs3ZRNRA76zQ")
			val pool = HashMap<String, ObjectNode>(1000)
			Function.async("library-stream")
					.p("context", it)
					.p("levels", "ZsHel_uxQJif4-kYZSOPtg", "vvJ-DtlPQQmqNAOpianc2g", "lbZqTtXhSYiczHmQvK_a1g")
					.p("person", personId())
					.p("details", *details)
					.http(this, Processor { item: JsonNode ->
						val mem = Mem.json(item)
						// The pool only holds entries that have already arrived, so processItem
						// finds no perception for an entry that comes after the item that needs
						// it.
						if (item.has("p")) pool[mem.id()] = mem.json()
						// Sorting and building the view happen on this marker, so items that
						// arrive after it are not in libraryView.
						if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
							postProcessing()
						} else if (item.path("isItem").asBoolean(false)) {
							processItem(pool, item)
						}
						null
					}, Consumer {
						val list = ArrayList<ViewState>(2)

						val node = Json.mapper.createObjectNode()
						node.put("ID", "chronicle")
						node.put("SeBoOFVlTXWzqIWlwlJWpQ", string(R.string.chronicle))
						node.put("QojewS5MQJqAtZRYUhvrxw", Function.async("NewsFeed")
								.p("my", true)
								.p("person", personId())
								.json())

						// The chronicle tab is added first because newChild builds a
						// ChronicleFragment for position 0.
						list.add(ViewState(Mem.of(node)))
						libraryView?.let { list.add(ViewState(Mem.of(it))) }

						mViewsState = ViewsState(list)
						adapter.notifyDataSetChanged()
					}, Consumer { e: IOException ->
						Log.e("GroupsFragment", "" + e.message, e)
						showSnackbar(R.string.connection_error)
					})
		}
	}

	override fun newChild(viewModelData: ViewModelData, position: Int): CardsFragment {
		if (position == 0) {
			val fragment = ChronicleFragment()
			fragment.arguments = CardsFragment.newBundle(viewModelData, position)
			return fragment
		}
		// Every position other than 0 gets a LibraryCardsFragment.
		val fragment = LibraryCardsFragment()
		fragment.arguments = CardsFragment.newBundle(viewModelData, position)
		return fragment
	}

	protected fun processItem(pool: Map<String, ObjectNode>, data: JsonNode) {
		// The cast throws if the item is not a JSON object.
		var node = data as ObjectNode
		if (node.has("aRCfIBjVTvGU8MqqKbSshw")) {
			val related = node.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode
			if (node.has("J_idf4PaR7WBF8v-z2zaxA")) {
				related.put("J_idf4PaR7WBF8v-z2zaxA", node.get("J_idf4PaR7WBF8v-z2zaxA"))
			}
			// When the item wraps a related node, that node is stored instead, after one field is
			// copied into it from the wrapper.
			node = related
		}
		personId()?.let {
			val vector = node.path("hd1OgVEIT4mm4H-8dbx_mw")
			// Items whose vector contains Person.id() are left out of the library.
			if (vector.has(Person.id())) return

			node.put("perception", pool[vector.path(it).asText("")])
		}

		val mem = Mem.of(node)
		library[mem.id()] = mem
	}

	protected fun postProcessing() {
		if (library.isEmpty()) {
			libraryView = null
			return
		}

		// The values are copied into a list because a HashMap has no order to sort.
		val list = ArrayList<Mem>(library.size)
		list.addAll(library.values)
		try {
			Collections.sort(list, SORT_BY_RELEASE)
		} catch (e: IllegalArgumentException) {
			println("ERROR: ${library.size}")
		}

		libraryView = generateView("GXi65CDuSTas6DRYmqT6PA", list)
	}

	private fun generateView(clazz: String, list: List<Mem>): ObjectNode {
		val node = Json.mapper.createObjectNode()
		node.put("ID", clazz)
		// the tabs take the label that arrives after them
		Helpers.loadLabel(node, Consumer<ObjectNode> {
			adapter.notifyDataSetChanged()
		})

		// The sorted entries go into the "inside" array in order.
		val inside = node.withArray("inside")
		for (mem in list) {
			inside.add(mem.json())
		}

		return node
	}

	private fun string(id: Int): String {
		try {
			return resources.getString(id)
		} catch (e: Throwable) {}
		return ""
	}

	companion object {

		internal var SORT_BY_TIMESTAMP: Comparator<Mem> = object : Comparator<Mem> {
			override fun compare(mem: Mem, mem1: Mem): Int {
				var l2 = mem1.json().path("timestamp").asLong(0)
				var l1 = mem.json().path("timestamp").asLong(0)
				return when {
					l2 < l1 -> -1
					l2 == l1 -> 0
					else -> 1
				}
			}
		}

		/**
		 * Sorts newest first. For mem = 2000 and mem1 = 1000, l2 < l1 gives -1, so mem comes
		 * before mem1. A missing premiere counts as Long.MIN_VALUE, which puts undated items last.
		 */
		internal var SORT_BY_RELEASE: Comparator<Mem> = object : Comparator<Mem> {
			override fun compare(mem: Mem, mem1: Mem): Int {
				var l2 = Helpers.premiere(mem1)?.timeInMillis ?: Long.MIN_VALUE
				var l1 = Helpers.premiere(mem)?.timeInMillis ?: Long.MIN_VALUE
				return when {
					l2 < l1 -> -1
					l2 == l1 -> 0
					else -> 1
				}
			}
		}
	}

}
