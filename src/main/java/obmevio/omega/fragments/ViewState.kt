/*
 * Wraps a Mem record and an optional fragment class name as a Parcelable view state. It is
 * parcelled as the record's JSON text followed by the class name. model turns it into a
 * ViewModelData page, taking the query only when the value under the fixed key is an object.
 * create builds a CardsFragment whose arguments carry this state and a list position.
 */
package obmevio.omega.fragments

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem

data class ViewState(
    var state: Mem,
    val viewClass: String? = null  // use the viewClass to override the default CardsFragment
) : Parcelable {
    /**
     * Rebuilds the record from the JSON text that writeToParcel stores first.
     */
    constructor(source: Parcel) : this(
        Mem.json(source.readString()!!),
        source.readString()
    )

    fun label(): String {
        return state.label()
    }

    fun pluralOrLabel(): String {
        return state.pluralOrLabel()
    }

    /**
     * Jackson's path returns a missing node rather than null when the name is absent.
     */
    fun path(name: String): JsonNode {
        return state.json().path(name)
    }

    /**
     * The view as a page model: its QUERY is the query, its own JSON the params (label,
     * columnWidthFactor, items held inline).
     */
    fun model(screenId: String = state.id(), classId: String = state.clazz()): ViewModelData =
        ViewModelData(screenId, classId, true, state.json().get("QojewS5MQJqAtZRYUhvrxw") as? ObjectNode, state.json(), viewClass)

    /**
     * Unlike ViewModelData.create, viewClass must name a CardsFragment subclass, or the cast fails
     * and is rethrown as RuntimeException after logging.
     */
    fun <T : CardsFragment> create(position: Int): T {
        try {
            val c = if (viewClass == null) CardsFragment::class.java else Class.forName(viewClass)
            val fragment = c.newInstance() as CardsFragment
            fragment.arguments = CardsFragment.newBundle(this, position)
            return fragment as T
        } catch (e: Exception) {
            Log.e("FnGroupsFragment", "" + e.message, e)
            throw RuntimeException(e)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(state.json().toString())
        dest.writeString(viewClass)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ViewState> = object : Parcelable.Creator<ViewState> {
            override fun createFromParcel(source: Parcel): ViewState {
                return ViewState(source)
            }

            override fun newArray(size: Int): Array<ViewState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
