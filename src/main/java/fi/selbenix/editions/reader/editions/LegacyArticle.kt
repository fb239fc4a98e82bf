/*
 * Carries an article's display texts, the ids of the pages it covers and its page-number label
 * across an Android Parcel. writeToParcel writes four nullable strings, a count, each page UUID
 * and then pageNumber, and Creator reads them back in exactly that order, so both sides must
 * change together.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class LegacyArticle constructor(val title: String?, val author: String?, val kicker: String?, val shortDescription: String?, val pagesIds: List<UUID>, val pageNumber: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(kicker)
        dest.writeString(shortDescription)
        // The count tells the reader how many UUIDs follow; an empty list writes 0 and no ids.
        dest.writeInt(pagesIds.size)
        pagesIds.forEach {
            dest.writeSerializable(it)
        }
        dest.writeString(pageNumber)
    }

    override fun describeContents(): Int {
        return 0;
    }

    class Creator : Parcelable.Creator<LegacyArticle> {
        override fun createFromParcel(parcel: Parcel): LegacyArticle {
            val title = parcel.readString()
            val author = parcel.readString()
            val kicker = parcel.readString()
            val shortDescription = parcel.readString()
            val pagesCount = parcel.readInt()
            val pagesIds = ArrayList<UUID>(pagesCount)
            for (i in (0 until pagesCount)) {
                pagesIds.add(parcel.readSerializable() as UUID)
            }
            // pageNumber is non-null, so a null read here throws instead of building the article.
            val pageNumber = parcel.readString()!!
            return LegacyArticle(title, author, kicker, shortDescription, pagesIds, pageNumber)
        }

        override fun newArray(size: Int): Array<LegacyArticle?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LegacyArticle> = Creator()
    }
}
