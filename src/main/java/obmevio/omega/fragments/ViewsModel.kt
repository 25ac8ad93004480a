/*
 * Holds the ordered page descriptions for one screen and class, parcelled as the two ids followed
 * by the list. Callers reach entries by index through view and isEqual, which treat out-of-range
 * positions as absent.
 */
package obmevio.omega.fragments

import android.os.Parcel
import android.os.Parcelable

data class ViewsModel(
    val screenId: String,
    val classId: String,
    val viewModelData: List<ViewModelData>
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        ArrayList<ViewModelData>().apply { source.readList(this, ViewModelData::class.java.classLoader) }
    )

    fun isEmpty(): Boolean {
        return viewModelData.isEmpty()
    }

    fun <T> view(index: Int, f: (ViewModelData) -> T, o: T): T {
        val viewModelData = this.viewModelData.getOrNull(index)
        return if (viewModelData != null) f(viewModelData) else o
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.screenId)
        dest.writeString(this.classId)
        dest.writeList(this.viewModelData)
    }

    fun isEqual(pos: Int, state: ViewModelData?): Boolean {
        // Data-class equality compares all six fields; a position outside the list gives false.
        return viewModelData.getOrNull(pos)?.equals(state) ?: false
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ViewsModel> {
            override fun createFromParcel(source: Parcel): ViewsModel = ViewsModel(source)
            override fun newArray(size: Int): Array<ViewsModel?> = arrayOfNulls(size)
        }
    }
}
