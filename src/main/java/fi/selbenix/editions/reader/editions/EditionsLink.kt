/*
 * Pairs a rectangle and a URL with the id of a page, and lets the pairing be Parcelable.
 */
package fi.selbenix.editions.reader.editions

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.ContentDataLink
import java.net.URL

data class EditionsLink (
    val rect: RectF,
    val url: URL,
    val pageId: String) : Parcelable {
        companion object {
            /**
             * A ContentDataLink has no page id, so its area and url are combined with the page id
             * given here.
             */
            fun fromLegacyLink(pageId: String, link: ContentDataLink) = EditionsLink(link.area, link.url, pageId)

            @JvmField val CREATOR = object : Parcelable.Creator<EditionsLink> {
                override fun createFromParcel(parcel: Parcel) = EditionsLink(
                    rect = parcel.readParcelable(EditionsLink::class.java.classLoader)!!,
                    url = parcel.readSerializable() as URL,
                    pageId = parcel.readString()!!)

                override fun newArray(size: Int): Array<EditionsLink?> = arrayOfNulls(size)
            }
        }

        override fun describeContents() = 0

        /**
         * The order here must match createFromParcel: the rect as a Parcelable, then the URL as a
         * Serializable, then the page id.
         */
        override fun writeToParcel(destination: Parcel, flags: Int) {
            destination.writeParcelable(rect, flags)
            destination.writeSerializable(url)
            destination.writeString(pageId)
        }
}
