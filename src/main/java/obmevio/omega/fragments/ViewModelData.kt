/*
 * Describes one page as a Parcelable value: screen and class ids, a cache flag, optional query and
 * params JSON objects, and an optional fragment class name. It is passed between components
 * through a Parcel, after which create builds the fragment for a list position, while viewType,
 * levels and label read values out of params.
 */
package obmevio.omega.fragments

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import androidx.fragment.app.Fragment

import com.fasterxml.jackson.databind.node.ObjectNode

import obmevio.omega.Json
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.pages.catalog.CatalogGroupsFragment

data class ViewModelData(
    val screenId: String,
    val classId: String,
    val useCache: Boolean = true,
    val query: ObjectNode? = null,
    val params: ObjectNode? = null,
    val viewClass: String? = null  // use the viewClass to override the default CardsFragment
) : Parcelable {
    /**
     * Reads the fields back in the exact order writeToParcel writes them; the cache flag travels
     * as text and falls back to true when it is absent.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()?.toBoolean() ?: true,
        Json.unserialize(source.readString()) as ObjectNode?,
        Json.unserialize(source.readString()) as ObjectNode?,
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.screenId)
        dest.writeString(this.classId)
        dest.writeString(this.useCache.toString())
        dest.writeString(Json.serialize(this.query))
        dest.writeString(Json.serialize(this.params))
        dest.writeString(this.viewClass)
    }

    /**
     * Instantiates viewClass by reflection, or CardsFragment when it is null; only a CardsFragment
     * receives this page and position as arguments, and any failure is logged and rethrown as
     * RuntimeException.
     */
    fun <T : Fragment> create(position: Int): T {
        try {
            val c = if (viewClass == null) CardsFragment::class.java else Class.forName(viewClass)
            val fragment = c.newInstance() as Fragment
            if (fragment is CardsFragment) {
                fragment.arguments = CardsFragment.newBundle(this, position)
            }
            return fragment as T
        } catch (e: Exception) {
            Log.e("FnGroupsFragment", "" + e.message, e)
            throw RuntimeException(e)
        }
    }

    fun viewType(): String? {
        // Null when params is null, or when the key is absent or holds JSON null.
        return params?.path(CatalogGroupsFragment.ARG_VIEW_TYPE)?.asText(null)
    }

    fun levels(): List<String> {
        // Searches params at every depth, so {"mLevels":"a","x":{"mLevels":"b"}} yields [a, b];
        // the list is empty when params is null.
        return params?.findValuesAsText(mLEVELS, ArrayList<String>()) ?: emptyList()
    }

    fun label(): String {
        return Mem(params).label()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        val mLEVELS = "mLevels"
        @JvmField
        val CREATOR: Parcelable.Creator<ViewModelData> = object : Parcelable.Creator<ViewModelData> {
            override fun createFromParcel(source: Parcel): ViewModelData {
                return ViewModelData(source)
            }

            override fun newArray(size: Int): Array<ViewModelData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
