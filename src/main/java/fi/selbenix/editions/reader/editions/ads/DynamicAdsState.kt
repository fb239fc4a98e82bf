/*
 * Keeps two lists of ad pairs, the ones inserted into the reader and the ones the user has landed
 * on, and writes them to and reads them from an Android Parcel so they can be saved and restored.
 * Each list is written as its count followed by its entries, and the private constructor reads
 * them back in the same order.
 */
package fi.selbenix.editions.reader.editions.ads

import android.os.Parcel
import android.os.Parcelable

data class DynamicAdsState(
    var insertedAds: MutableList<InsertedAd> = mutableListOf(),
    var adsSawByTheUser: MutableList<InsertedAd> = mutableListOf(),
) : Parcelable {

    /**
     * Reads insertedAds first and adsSawByTheUser second to match writeToParcel; if the order
     * differed, entries would land in the wrong list. A count of zero yields an empty list.
     */
    private constructor(parcel: Parcel) : this(
        mutableListOf<InsertedAd>().also { list ->
            val listSize = parcel.readInt()
            repeat(listSize) {
                list.add(InsertedAd.CREATOR.createFromParcel(parcel))
            }
        },
        mutableListOf<InsertedAd>().also { list ->
            val listSize = parcel.readInt()
            repeat(listSize) {
                list.add(InsertedAd.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(insertedAds.size)
        insertedAds.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(adsSawByTheUser.size)
        adsSawByTheUser.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DynamicAdsState> {
        override fun createFromParcel(parcel: Parcel): DynamicAdsState {
            return DynamicAdsState(parcel)
        }

        override fun newArray(size: Int): Array<DynamicAdsState?> {
            return arrayOfNulls(size)
        }
    }
}
