package obmevio.omega.widget

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.view.SimpleDraweeView

/**
 * A poster picture on the details pages: a plain Fresco drawee view.
 */
open class PosterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SimpleDraweeView(context, attrs, defStyleAttr)
