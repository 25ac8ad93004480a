package obmevio.omega.utils

import android.view.View

/** Each sets the view's visibility and returns the view, so a call can be chained. */
fun <T : View?> gone(v: T): T = v.also { it?.visibility = View.GONE }

/**
 * A null view is allowed; nothing is set and null is returned.
 */
fun <T : View?> visible(v: T): T = v.also { it?.visibility = View.VISIBLE }

fun <T : View?> invisible(v: T): T = v.also { it?.visibility = View.INVISIBLE }

fun <T : View?> gone(views: Collection<T>) = views.forEach { gone(it) }

fun <T : View?> visible(views: Collection<T>) = views.forEach { visible(it) }

fun <T : View?> invisible(views: Collection<T>) = views.forEach { invisible(it) }

/**
 * Without a distinct JVM name this extension would clash with gone(v: T), since both compile to a
 * static gone(View).
 */
@JvmName("goneSelf")
fun View?.gone() = gone(this)

@JvmName("visibleSelf")
fun View?.visible() = visible(this)

@JvmName("invisibleSelf")
fun View?.invisible() = invisible(this)

/** Shows the view when show is true, else hides it as GONE. */
fun View?.visibilitySwitchToGone(show: Boolean) = if (show) visible() else gone()

/** Shows the view when show is true, else hides it as INVISIBLE, keeping its place. */
fun View?.visibilitySwitchToInvisible(show: Boolean) = if (show) visible() else invisible()
