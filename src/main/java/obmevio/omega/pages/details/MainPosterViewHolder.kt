/*
 * Binds the main poster row: it loads the poster image through Fresco and wires four action
 * buttons to the PostersViewModel. Two LiveData streams drive the buttons. btnAlpha sets their
 * image alpha, and showButtons decides which are visible from the model's current Mem. Both
 * observers use observeForever, so they stay active until removed. Detaching the view removes them
 * and attaching adds them back, while a rebind swaps the previous showButtons observer for a new
 * one.
 */
package obmevio.omega.pages.details

import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Observer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import obmevio.common.R
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.visibilitySwitchToInvisible
import obmevio.omega.widget.PosterView

open class MainPosterViewHolder(
    view: View
) : ItemViewHolder(view) {
    private val posterView: PosterView?
    private val btnWatchTrailer: ImageButton?
    private val btnLocalPlay: ImageButton?
    private val btnWatchMovie: ImageButton?
    private val btnWorks: ImageButton?

    private var btnShow: Observer<Boolean>? = null

    init {
        posterView = view.findViewById<PosterView>(R.id.poster)
        btnWatchTrailer = view.findViewById<ImageButton>(R.id.button_play_trailer)
        btnLocalPlay = view.findViewById<ImageButton>(R.id.button_local_play)
        btnWatchMovie = view.findViewById<ImageButton>(R.id.button_play_movie)
        btnWorks = view.findViewById<ImageButton>(R.id.button_works)
    }

    /**
     * A single instance shared by every bind, and LiveData ignores re-adding an observer it
     * already holds, so repeated observeForever calls do not stack.
     */
    private val btnObserver = object : Observer<Int> {
        override fun onChanged(alpha: Int) {
            btnWatchTrailer?.imageAlpha = alpha
            btnLocalPlay?.imageAlpha = alpha
            btnWatchMovie?.imageAlpha = alpha
            btnWorks?.imageAlpha = alpha
        }

    }

    override fun bind(model: PostersViewModel, to: Item?) {
        to?.let {
            // Only MainPoster items may be bound here; any other Item throws ClassCastException.
            it as Item.MainPoster
            model.btnAlpha.observeForever(btnObserver)
            btnWatchTrailer?.setOnClickListener {
                model.playTrailer()
            }
            btnLocalPlay?.setOnClickListener {
                model.searchForShowtimes()
            }
            btnWatchMovie?.setOnClickListener {
                model.playMovie()
            }
            btnWorks?.setOnClickListener {
                model.showWorks()
            }
            // The observer of an earlier bind goes, so only the newest one is left to remove.
            btnShow?.let { old -> model.showButtons.removeObserver(old) }
            btnShow = object : Observer<Boolean> {
                override fun onChanged(show: Boolean) {
                    // A false emission leaves the buttons as they are rather than hiding them.
                    if (!show) {
                        return
                    }
                    val mem = model.mem
                    val showTrailerButton = mem?.string("gjXAUEZGRfCAJWKC3nbcPQ") != null
                    btnWatchTrailer?.visibilitySwitchToInvisible(showTrailerButton)
                    val showWatchMovieButton = mem?.json()?.has("2EQcwQHmQMWWr1ApR-UhoA") == true
                    btnWatchMovie?.visibilitySwitchToInvisible(showWatchMovieButton)
                    val showWorksButton = mem?.clazz() == "Kk_-My1oTga88aAfVPd2VQ"
                    btnWorks?.visibilitySwitchToInvisible(showWorksButton)
                    // Shown only when neither the movie nor the works button shows and the
                    // premiere lies between five weeks ago and now. A premiere 10 days ago shows
                    // it, one 40 days ago or in the future hides it, and a null premiere gives
                    // false.
                    val showSearchForShowtimeButton = !(showWatchMovieButton || showWorksButton) && (
                            (Helpers.premiereOnly(mem ?: Mem.EMPTY_MEM))?.let { data ->
                                val now = System.currentTimeMillis()
                                // Five weeks after the premiere
                                val future = 5 * 604800_000L
                                val movieDate = data.timeInMillis
                                !(movieDate > now || movieDate + future < now)
                            } ?: false)
                    btnLocalPlay?.visibilitySwitchToInvisible(showSearchForShowtimeButton)
                }
            }.also {
                model.showButtons.observeForever(it)
            }
            posterView?.let { poster ->
                poster.aspectRatio = 0.7f
                val draweeController = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(ImageRequest.fromUri(it.lowRes))
                    .setImageRequest(ImageRequest.fromUri(it.hiRes))
                    .setOldController(poster.controller)
                    .build()
                poster.controller = draweeController
            }
        }
    }

    override fun onViewAttachedToWindow(model: PostersViewModel) {
        model.btnAlpha.observeForever(btnObserver)
        // Before the first bind btnShow is null, so only alpha is observed.
        btnShow?.let { model.showButtons.observeForever(it) }
    }

    override fun onViewDetachedFromWindow(model: PostersViewModel) {
        model.btnAlpha.removeObserver(btnObserver)
        btnShow?.let { model.showButtons.removeObserver(it) }
    }
}
