/*
 * Binds a Mem to a card layout in which only the poster view must exist; every other view is
 * optional and looked up as nullable. bind first resets state left over from the previous item,
 * because holders are recycled. It then fills the label and corner texts from the Mem's JSON,
 * picks a rating for the bottom-left text, and may load a person avatar with Glide. Next it loads
 * the poster with Fresco, first as a low-resolution image and then as the full visual. Fresco's
 * listener decides label visibility once the image is set or has failed, and the onBind callback
 * runs last.
 */
package obmevio.omega.infra

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.fasterxml.jackson.databind.JsonNode

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import obmevio.common.R
import obmevio.omega.Json
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.widget.Card

/**
 * onBind runs at the end of every bind with a non-null Mem, and click receives the whole card view
 * with the Mem bound at that time.
 */
class CardViewHolder (
    val view: View,
    private val onBind: (CardViewHolder, Mem) -> Unit,
    val click: (View, Mem) -> Unit
) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create (
            parent: ViewGroup,
            layoutId: Int,
            onBind: (CardViewHolder, Mem) -> Unit,
            click: (View, Mem) -> Unit
        ): CardViewHolder {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return CardViewHolder(view, onBind, click)
        }
    }

    val labelView: TextView? = view.findViewById(R.id.label)
    val labelCenterView: TextView? = view.findViewById(R.id.labelCenter)
    /**
     * Declared non-null, so any layout passed to create is expected to contain R.id.poster.
     */
    val posterView: Card = view.findViewById(R.id.poster)
    private val tAbove: TextView? = view.findViewById(R.id.textAbove)
    private val tLT: TextView? = view.findViewById(R.id.textLeftTop)
    private val tLB: TextView? = view.findViewById(R.id.textLeftBottom)
    private val tRB: TextView? = view.findViewById(R.id.textRightBottom)
    private val avatar: ImageView? = view.findViewById(R.id.person)
    private val readyToPlay: ImageView? = view.findViewById(R.id.readyToPlay)

    fun bind(mem: Mem?) {

        // Re-set on every bind so the listener captures the current mem; clicks on a card bound to
        // null do nothing.
        view.setOnClickListener {
            mem?.let { click(view, mem) }
        }

        // These resets run before the null check because a recycled holder may still show the
        // previous item's avatar or play marker; clearing Glide also drops a pending avatar load
        // for that item.
        posterView.setAspectRatio(0.7f)
        avatar?.setVisibility(View.GONE)
        avatar?.let { Glide.with(it.getContext().getApplicationContext()).clear(it) }
        readyToPlay?.setVisibility(View.GONE)

        if (mem == null) {
            // The empty state blanks the label and corner texts but leaves tAbove and
            // labelCenterView as they were.
            posterView.setImageURI("https://cards.example/pics/no_visual.png")
            labelView?.setText("")
            tLT?.setText("")
            tLB?.setText("")
            tRB?.setText("")
            tRB?.setVisibility(View.GONE)
        } else {

            // A "next" key keeps the label visible even after a visual has loaded (see
            // onFinalImageSet).
            val alwaysShowLabel = mem.json().has("next")

            if (labelView != null){
                val name = mem.label()
                labelView.setText(name)
                labelView.setVisibility(View.VISIBLE)
                // Names longer than 15 characters get 12sp, so a 16-character name is drawn at
                // 12sp and a 15-character one at 14sp.
                if (name.length > 15) {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                } else {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }
            }

            tLB?.let { tLB ->
                tLB.setText("")
                // First tries a single rating stored as a JSON string, shown without a source
                // name.
                processRating(tLB, mem.json().path("h8J4I1DeTc2RBZEc1J4jWg").asText(null), false)
                // Fallback: providers are tried in Person.providers() order, and each rating entry
                // is first checked with a substring match and then parsed and matched exactly on
                // "source". The loop stops at the first matching entry of each provider, and done
                // stops later providers once a rating is shown. Only the first provider's rating
                // omits the name. If the first provider's entry has rating 0, nothing is shown and
                // the second provider may produce "name: 7.5". A missing array iterates as empty,
                // and parse errors skip only that entry.
                if (TextUtils.isEmpty(tLB.text)) {
                    val done = AtomicBoolean(false)
                    val ratings = mem.json().path("mw93ObbCQ82AjKRN-q_GMw")
                    var i = 0
                    Person.providers().forEach { provider ->
                        i += 1
                        if (done.get().not()) {
                            for (rate in ratings) {
                                try {
                                    val strRate = rate.asText("")
                                    if (strRate.contains(provider, ignoreCase = false)) {
                                        val jRate = Json.unserialize(strRate)
                                        if (jRate != null && provider == jRate.path("source").asText("")) {
                                            done.set(processRating(tLB, jRate, i != 1))
                                            break
                                        }
                                    }
                                } catch (ignore: Exception) {
                                }
                            }
                        }
                    }
                }
            }

            tAbove?.let { tAbove ->
                tAbove.setText(mem.json().path("arg_info_above").asText(""))
            }

            tLT?.let { tLT ->
                tLT.setText(mem.json().path("arg_info_left_top").asText(""))
            }

            tRB?.let { tRB ->
                tRB.setText(mem.json().path("arg_info_right_bottom").asText(""))
                // Hidden when empty so the corner takes no space.
                tRB.setVisibility(if (tRB.text.length > 0) View.VISIBLE else View.GONE)
            }

            // A person entry takes over tRB with its label plus a newline, or hides tRB when the
            // label is empty. The avatar is shown at once and hidden if loading fails. When it
            // loads, tRB is hidden, so the text only remains while the avatar is loading or after
            // it has failed. Both callbacks return false so Glide still handles the result itself.
            if (mem.json().has("person")){
                avatar?.let { avatar ->
                    val avatarMem = Mem.of(mem.json().path("person"))
                    tRB?.let { tRB ->
                        val label = avatarMem.label()
                        if (label.length > 0) {
                            tRB.setText(label + "\n")
                            tRB.setVisibility(View.VISIBLE)
                        } else {
                            tRB.setVisibility(View.GONE)
                        }
                    }
                    if (avatarMem.haveVisual()) {
                        Glide.with(avatar.getContext().getApplicationContext())
                            .load(avatarMem.visualAvatar())
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    avatar.setVisibility(View.GONE)
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    tRB?.setVisibility(View.GONE)
                                    return false
                                }
                            })
                            .into(avatar)
                        avatar.setVisibility(View.VISIBLE)
                    } else {
                        avatar.setVisibility(View.GONE)
                    }
                }
            } else if (readyToPlay != null) {
                // The marker was hidden during the reset, so it shows only for items without a
                // person that have film links.
                if (mem.haveFilmLinks()) {
                    readyToPlay.setVisibility(View.VISIBLE)
                }
            }

            // The "arg_visual_big" key switches the poster to the big visual.
            val visual = if (mem.json().has("arg_visual_big")) mem.visualBig() else mem.visual()
            // The low-resolution request from visualClass(null) is shown until the full visual
            // arrives, and passing the old controller lets Fresco reuse it when the holder is
            // recycled.
            val controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(mem.visualClass(null)))
                .setImageRequest(ImageRequest.fromUri(visual))
                .setOldController(posterView.getController())
                .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                    // After the final image is set, the centre label is hidden and the label is
                    // hidden only when the Mem has a visual and no "next" key.
                    override fun onFinalImageSet(
                        id: String?,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {
                        super.onFinalImageSet(id, imageInfo, animatable)
                        labelCenterView?.let { labelCenterView ->
                            labelCenterView.setVisibility(View.GONE)
                        }
                        labelView?.let { labelView ->
                            if (mem.haveVisual() && !alwaysShowLabel) {
                                labelView.setVisibility(View.GONE)
                            } else {
                                labelView.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                    // On failure the label is forced visible so the card still shows a name;
                    // labelCenterView is left as it was.
                    override fun onFailure(id: String?, throwable: Throwable?) {
                        super.onFailure(id, throwable)
                        labelView?.let { labelView ->
                            labelView.setVisibility(View.VISIBLE)
                        }
                    }
                })
                .build()
            posterView.setController(controller)
            posterView.perception(mem.perception())
            // Runs after all defaults so the caller's changes win; it is not called for a null
            // Mem.
            onBind(this, mem)
        }
    }

    /**
     * Only a non-null parse result is rendered; any exception while parsing is swallowed and tLB
     * keeps its text.
     */
    private fun processRating(tLB: TextView, str: String?, addName: Boolean) {
        try {
            Json.unserialize(str)?.let { rate ->
                processRating(tLB, rate, addName)
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Returns true only when a positive rating was written. A missing rating reads as "0" and
     * returns false, and non-numeric text throws inside the try and also returns false. The value
     * is rounded to one decimal, so 7.46 becomes 74.6, then 75, then 7.5. The "name: " prefix is
     * added only when C.name gives non-empty text for the source.
     */
    private fun processRating(tLB: TextView, rate: JsonNode, addName: Boolean): Boolean {
        try {
            val nRate = rate.path("rating").asText("0").toFloat()
            if (nRate > 0) {
                val name = if (addName) C.name(rate.path("source").asText(""), "") else ""
                tLB.setText((if (name.isNotEmpty()) "$name: " else "") + ((nRate * 10).roundToInt() / 10f))
                return true
            }
        } catch (ignore: Exception) {
        }
        return false
    }
}
