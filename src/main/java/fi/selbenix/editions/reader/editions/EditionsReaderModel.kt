/*
 * Parcelable model of one edition's spreads, where each two-page Spread fills two positions and
 * every other spread fills one. Page geometry comes from the first Cover, with a 650×1000
 * fallback. The index methods convert between positions that count ads and content positions that
 * skip them. invalidate releases static ad flights through reflection.
 */
package fi.selbenix.editions.reader.editions

import android.annotation.SuppressLint
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.lang.reflect.Method
import java.util.UUID

@Parcelize
data class EditionsReaderModel(
    val edition: LegacyEdition,
    val spreads: List<EditionsSpreadModel>,
) : Parcelable {
    @IgnoredOnParcel
    val spreadsWithoutAds = spreads.filter { !it.isAd() }

    val pageSize: IntSize
        get() {
            val spread = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull()
            // The fallback applies when there is no Cover or its page is null; the aspect ratios
            // below then come out as 0.65 for a page and 1.3 for a spread.
            return spread?.page?.size ?: IntSize(
                width = 650,
                height = 1000,
            )
        }

    val originalPageSize: IntSize
        get() {
            val spread = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull()
            return spread?.page?.originalSize ?: IntSize(
                width = 650,
                height = 1000,
            )
        }

    val contentIds: List<UUID>
        get() = mutableListOf<UUID>().also { ids ->
            spreads.forEach { spread ->
                ids.addAll(spread.contentIds)
            }
        }

    val pageAspectRatio: Float
        get() {
            return pageSize.width.toFloat() / pageSize.height
        }

    val spreadAspectRatio: Float
        get() {
            return 2 * pageSize.width.toFloat() / pageSize.height
        }

    @IgnoredOnParcel
    val numSpreads: Int = spreads.size

    @IgnoredOnParcel
    val numSpreadsWithoutAds: Int = spreadsWithoutAds.size

    fun indexToContentIndex(index: Int): Int? {
        var spreadIndex = 0
        // Example: spreads Cover, Spread, Ad, Spread flatten to false, false, false, true, false,
        // false. Index 4 is not an ad and is preceded by three non-ads, so the result is 3.
        val adSpreads = spreads.map { spread ->
            when (spread) {
                is EditionsSpreadModel.Spread -> listOf(false, false)
                is EditionsSpreadModel.Ad -> listOf(true)
                else -> listOf(false)
            }
        }.flatten()
        // index must lie within the flattened list or this lookup throws. Ad positions have no
        // content index and return null.
        if (adSpreads[index]) return null
        for (i in 0 until index) {
            if (adSpreads[i]) continue
            spreadIndex++
        }
        return spreadIndex
    }

    fun contentIndexToIndex(index: Int): Int {
        var spreadIndex = 0
        val adSpreads = spreads.map { spread ->
            when (spread) {
                is EditionsSpreadModel.Spread -> listOf(false, false)
                is EditionsSpreadModel.Ad -> listOf(true)
                else -> listOf(false)
            }
        }.flatten()
        // With the example from indexToContentIndex, content index 3 skips the ad at position 3
        // and returns 4.
        adSpreads.forEachIndexed { actualIndex, isAd ->
            if (isAd) return@forEachIndexed
            if (spreadIndex == index) return actualIndex
            spreadIndex++
        }
        // A content index beyond the last non-ad position falls back to the last position.
        return adSpreads.size - 1
    }

    private val invalidateSlotAdFlightMethod: Method
        get() = SlotAdFlight::class.java.getDeclaredMethod("invalidate")

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun invalidateSlotAdFlight(ad: SlotAdFlight) {
        try {
            invalidateSlotAdFlightMethod.apply {
                isAccessible = true
                invoke(ad)
            }
        } catch (ex: Exception) {
            // A failed reflective call is logged and swallowed, so one ad flight cannot stop the
            // rest of the loop.
            Log.error(ex)
        }
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    fun invalidate() {
        for (spread in spreads) {
            // Only static ads that have a slot ad flight are invalidated; any other ad kind is
            // left alone.
            if (spread is EditionsSpreadModel.Ad && spread.ad is EditionsAd.Static) {
                spread.ad.slotAdFlight?.let(::invalidateSlotAdFlight)
            }
        }
    }
}
