/*
 * Click listener that passes its mem and craft to the object held by owner.ref, doing nothing once
 * that reference is gone.
 */
package obmevio.omega.tv

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import obmevio.omega.model.Mem

internal class PersonClickListener(
    private val mem: Mem,
    private val owner: RelatedPersonsRowConsumer<*>,
    private val craft: String,
    private val listRowAdapter: ArrayObjectAdapter
) : View.OnClickListener {

    override fun onClick(v: View?) {
        owner.ref.get()
            ?.onClick(mem, craft)
    }
}
