package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable

/**
 * A width and height in whole pixels (or points), e.g. of a cover image. Java reads the fields
 * directly; Gson and Parcel fill it as it stands.
 */
data class IntSize(@JvmField val width: Int, @JvmField val height: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IntSize> {
            override fun createFromParcel(parcel: Parcel) = IntSize(parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<IntSize>(size)
        }
    }
}
