/*
 * Models what a reader shows at one time: a cover, a back page, a two-page spread or an ad, each
 * written to and rebuilt from an Android Parcel. Each subtype writes its pages or ad first and its
 * UUID last, and its nested Creator reads them back in that same order, so changing one side alone
 * corrupts restored state. The base class answers zoom, bookmark, content-id, ad-placement and
 * aspect-ratio questions with an exhaustive when over the four subtypes, so a new subtype must be
 * added to each of them.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Each subtype overrides id with its own constructor property, so an id passed in or read from a
 * parcel is kept instead of a fresh random one.
 */
sealed class EditionsSpreadModel(open val id: UUID = UUID.randomUUID()) : Parcelable {

    class Cover(val page: Page, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(page, flags)
            dest.writeSerializable(id)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Cover> {
            override fun createFromParcel(parcel: Parcel): Cover {
                // Reads the page with this class's loader, then the UUID; a null page throws at
                // the non-null assertion instead of yielding a Cover without a page.
                return Cover(parcel.readParcelable(Cover::class.java.classLoader)!!, parcel.readSerializable() as UUID)
            }

            override fun newArray(size: Int): Array<Cover?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Cover> = Creator()
        }
    }

    class Back(val page: Page, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(page, flags)
            dest.writeSerializable(id)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Back> {
            override fun createFromParcel(parcel: Parcel): Back {
                return Back(parcel.readParcelable(Back::class.java.classLoader)!!, parcel.readSerializable() as UUID)
            }

            override fun newArray(size: Int): Array<Back?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Back> = Creator()
        }
    }

    class Spread(val left: Page, val right: Page, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(left, flags)
            dest.writeParcelable(right, flags)
            dest.writeSerializable(id)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Spread> {
            override fun createFromParcel(parcel: Parcel): Spread {
                // The left page is read before the right, mirroring writeToParcel; swapping them
                // would flip the spread on restore.
                return Spread(
                        parcel.readParcelable(Spread::class.java.classLoader)!!,
                        parcel.readParcelable(Spread::class.java.classLoader)!!,
                        parcel.readSerializable() as UUID
                )
            }

            override fun newArray(size: Int): Array<Spread?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Spread> = Creator()
        }
    }

    class Ad(val ad: EditionsAd, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(ad, flags)
            dest.writeSerializable(id)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Ad> {
            override fun createFromParcel(parcel: Parcel): Ad {
                return Ad(
                        parcel.readParcelable(Ad::class.java.classLoader)!!,
                        parcel.readSerializable() as UUID
                )
            }

            override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Ad> = Creator()
        }
    }

    fun isAd(): Boolean = this is Ad

    /**
     * True only for an Ad whose payload is the Dynamic variant; every page subtype and every other
     * ad gives false.
     */
    fun isDynamicAd(): Boolean = this is Ad && this.ad is EditionsAd.Dynamic

    /**
     * Only ads are excluded from zooming; all three page subtypes return true.
     */
    fun isZoomable() = when (this) {
        is Cover -> true
        is Back -> true
        is Spread -> true
        is Ad -> false
    }

    /**
     * Page subtypes list their pages' ids, while an ad has no page and lists the spread's own id,
     * so the list is never empty.
     */
    val contentIds: List<UUID> get() = when (this) {
        is Cover -> listOf(this.page.id)
        is Back -> listOf(this.page.id)
        is Spread -> listOf(this.left.id, this.right.id)
        is Ad -> listOf(this.id)
    }

    /**
     * Equals the length of contentIds for every subtype, e.g. 2 for a spread.
     */
    fun getNumItems(): Int = when (this) {
        is Cover -> 1
        is Back -> 1
        is Spread -> 2
        is Ad -> 1
    }

    /**
     * A spread is bookmarked by its left page; an ad returns null, so callers must handle a spread
     * with no bookmark target.
     */
    val pageForBookmark: Page? get() = when (this) {
        is Cover -> this.page
        is Back -> this.page
        is Spread -> this.left
        is Ad -> null
    }

    /**
     * A spread reports true if either of its pages does, and an ad always reports true.
     */
    val noAdsAfter: Boolean get() = when (this) {
        is Cover -> this.page.noAdsAfter
        is Back -> this.page.noAdsAfter
        is Spread -> this.left.noAdsAfter || this.right.noAdsAfter
        is Ad -> true
    }

    // Width-to-height ratio; a single page counts double width unless shown on its own. Ads have none.
    fun aspectRatio(inPortrait: Boolean): Float = when (this) {
        is Cover -> (if (inPortrait) this.page.size.width else this.page.size.width * 2).toFloat() / this.page.size.height
        is Back -> (if (inPortrait) this.page.size.width else this.page.size.width * 2).toFloat() / this.page.size.height
        is Spread -> (this.left.size.width * 2).toFloat() / this.left.size.height
        is Ad -> Float.NaN
    }
}
