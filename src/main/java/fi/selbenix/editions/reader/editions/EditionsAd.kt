package fi.selbenix.editions.reader.editions

import android.os.Parcelable
import fi.selbenix.ads.SlotAdFlight
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import java.io.File

/**
 * The ad an ad spread shows. A slot-ad flight is a live object of the ad manager and is parcelled
 * as a plain value.
 */
sealed class EditionsAd : Parcelable {
    /**
     * An ad placed by the issue: the ad with adId in the ad container, or a slot-ad flight.
     */
    @Parcelize
    data class Static(
        val adId: String?,
        val containerPath: File,
        val slotAdFlight: @RawValue SlotAdFlight?,
    ) : EditionsAd()

    /**
     * An ad placed by the reader while the user reads (dynamic ads).
     */
    @Parcelize
    data class Dynamic(val slotAdFlight: @RawValue SlotAdFlight) : EditionsAd()
}
