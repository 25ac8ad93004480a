/*
 * A card grid of library entries: every card shows its label, and LibrariesFragment reuses one
 * recycled catalog-card layout per position, filling it with a poster, the label and a short
 * caption. Tapping a card opens LibraryActivity for that entry's id.
 */
package obmevio.omega.pages.library

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import obmevio.omega.R
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem

class LibrariesFragment : CardsFragment() {
    override fun alwaysShowLabel(): Boolean { return true }

    /**
     * The caption text comes from the same key that view writes to the top-left corner, with an
     * empty string when it is absent.
     */
    override fun info(mem: Mem): String {
        return mem.string("854zYzvaR5SC0MUUtQFN5g", "")
    }

    override fun onItemClick(view: View, mem: Mem) {
        LibraryActivity.show("GRtou1sGQr-n88G1RkVxRQ", mem.id())
    }

    /**
     * Reuses convertView when the list supplies one and inflates a new card only otherwise, so
     * scrolling does not build a fresh layout for each row.
     */
    override fun view(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.card_catalog_view, parent, false)
        }

        val mem = adapter.getItem(position)
        // A missing item leaves the recycled card with whatever it showed before.
        if (mem != null && view != null) {
            val poster = view.findViewById<SimpleDraweeView>(R.id.poster)
            // Width over height is 0.7, giving portrait posters.
            poster.setAspectRatio(0.7f)
            poster.setImageURI(mem.visual())

            val label = view.findViewById<TextView>(R.id.label)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            label.text = mem.label()

            val textLeftTop = view.findViewById<TextView>(R.id.textLeftTop)
            textLeftTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            textLeftTop.text = mem.string("854zYzvaR5SC0MUUtQFN5g")
        }

        return view
    }
}
