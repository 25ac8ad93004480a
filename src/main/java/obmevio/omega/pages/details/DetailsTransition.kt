/*
 * Morphs a Fresco image between two scale types, run with an anticipate-overshoot interpolator
 * after the given start delay.
 */
package obmevio.omega.pages.details

import android.transition.TransitionSet
import android.view.animation.AnticipateOvershootInterpolator
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.DraweeTransition

class DetailsTransition(duration: Int, delay: Int, fromScale: ScalingUtils.ScaleType, toScale: ScalingUtils.ScaleType) : TransitionSet() {
    init {
        // addTransition returns this set, so duration, interpolator and delay, in milliseconds,
        // apply to the whole set.
        addTransition(DraweeTransition.createTransitionSet(fromScale, toScale))
            .setDuration(duration.toLong())
            .setInterpolator(AnticipateOvershootInterpolator())
            .setStartDelay(delay.toLong())
    }
}
