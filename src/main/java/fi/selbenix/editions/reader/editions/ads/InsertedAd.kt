/*
 * Pairs the left and right ad spreads inserted together, exposes their ids so the updater can
 * match displayed spreads against them, and parcels both so that DynamicAdsState can save them.
 */
package fi.selbenix.editions.reader.editions.ads

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.editions.reader.editions.EditionsSpreadModel

import java.util.UUID

data class InsertedAd(
    val leftAd: EditionsSpreadModel,
    val rightAd: EditionsSpreadModel,
) : Parcelable {
    val spreadIds: List<UUID>
        get() = listOf(leftAd.id, rightAd.id)

    /**
     * Returns rightAd only when the spread's id equals leftAd's. Any other spread, including one
     * outside this pair, yields leftAd.
     */
    fun other(spread: EditionsSpreadModel): EditionsSpreadModel {
        return if (leftAd.id == spread.id) {
            rightAd
        } else {
            leftAd
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(leftAd, flags)
        parcel.writeParcelable(rightAd, flags)
    }

    companion object CREATOR : Parcelable.Creator<InsertedAd> {
        override fun createFromParcel(parcel: Parcel): InsertedAd {
            // Reads leftAd and then rightAd in the order writeToParcel wrote them; the !! throws
            // if either reads back as null.
            return InsertedAd(
                leftAd = parcel.readParcelable(InsertedAd::class.java.classLoader)!!,
                rightAd = parcel.readParcelable(InsertedAd::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<InsertedAd?> {
            return arrayOfNulls(size)
        }
    }
}
