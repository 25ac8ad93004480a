/*
 * Fills a DetailsFragment's screen once a Mem has loaded. It reaches the fragment only through a
 * weak reference, so a late callback does nothing if the fragment is gone or detached, or if the
 * Mem is null. It asks the model for a QR code and sets title, original title, info, note and
 * description. It then rebuilds the details adapter from rating and link rows, shows or hides that
 * section by item count, and notifies the adapter last.
 */
package obmevio.omega.pages.details

import android.widget.TextView
import obmevio.common.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.gone
import obmevio.omega.utils.visible

internal class DetailsFragmentRequestConsumer(
    private val ref: WeakRef<DetailsFragment>,
    private val season: String?
) : Consumer<Mem?> {
    override fun accept(mem: Mem?) {
        val fragment = ref.get()
        if (fragment != null && mem != null && !fragment.isDetached) {
            // Clearing first keeps rows from an earlier delivery from piling up under the rating
            // and link rows appended below.
            fragment.details.clear()
            fragment.model.generateQRCode(fragment, mem)
            // Perceptions are built from the Mem's class only when no season was given.
            if (season == null) {
                fragment.perceptions.build(mem.clazz())
            }
            val view = fragment.mRootView
            if (view != null) {
                val labelView = view.findViewById<TextView>(R.id.title)
                labelView.text = mem.label()
                val originalTitleView = view.findViewById<TextView>(R.id.titleOriginal)
                val labelOriginal: CharSequence? = mem.labelOriginal()
                // A null or blank original title hides its view instead of leaving an empty line.
                if (labelOriginal == null || labelOriginal.isBlank()) {
                    originalTitleView.gone()
                } else {
                    originalTitleView?.text = labelOriginal
                }
                fragment.updatePoster()
                fragment.finalPreparation()
                val infoView: TextView = view.findViewById<TextView>(R.id.info)
                fragment.text(infoView, fragment.generateInfo(mem))
                val noteView: TextView = view.findViewById<TextView>(R.id.note)
                fragment.text(noteView, C.generateNote(view.context, mem.array("MzYlE4aZRUOixV1hEo2vdg")))
                val descView: TextView = view.findViewById<TextView>(R.id.description)
                fragment.text(descView, mem.string("854zYzvaR5SC0MUUtQFN5g"))
            }
            fragment.genres()
            val ratings = mem.ratings()
            if (!ratings.isEmpty()) {
                // The header is singular only for exactly one rating, so two ratings give the
                // capitalized plural word followed by a colon.
                fragment.details.add(Helpers.capitalize(if (ratings.size != 1) fragment.string(R.string.ratings) else fragment.string(R.string.rating)) + ":")
                for (rating in ratings) {
                    fragment.details.add(rating)
                }
            }
            val links: List<Link> = fragment.links(ratings, Person.links())
            if (!links.isEmpty()) {
                fragment.details.add(Helpers.capitalize(if (links.size != 1) fragment.string(R.string.links) else fragment.string(R.string.link)) + ":")
                for (link in links) {
                    fragment.details.add(link)
                }
            }
            // Section and separator follow the final row count, so with no ratings and no links
            // both are hidden.
            if (fragment.details.getItemCount() == 0) {
                fragment.detailsView.gone()
                fragment.detailsViewSeparator.gone()
            } else {
                fragment.detailsView.visible()
                fragment.detailsViewSeparator.visible()
            }
            fragment.details.notifyDataSetChanged()
        }
    }

}
