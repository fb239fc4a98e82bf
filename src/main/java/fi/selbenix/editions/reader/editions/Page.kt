package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import java.util.UUID

/**
 * One page of an edition as the reader shows it. pageNumber counts from 1 over the pages of the
 * issue; size is the page size in the units and originalSize its size in points (0x0
 * when the issue gives none).
 */
@Parcelize
@TypeParceler<IntSize, IntSizeParceler>
data class Page(
    val id: UUID,
    val pageNumber: Int,
    val title: String?,
    val kicker: String?,
    val analyticsId: String?,
    val size: IntSize,
    val originalSize: IntSize,
    val paths: EditionPageFilePaths,
    val noAdsAfter: Boolean,
    val crosswordsModel: CrosswordsPageModel?,
    val links: List<EditionsLink>?,
) : Parcelable

internal object IntSizeParceler : Parceler<IntSize> {
    override fun create(parcel: Parcel) = IntSize(parcel.readInt(), parcel.readInt())

    override fun IntSize.write(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }
}
