package fi.selbenix.editions.reader.crosswords

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One crossword of a page: its fillable boxes, placed in page coordinates. A box names its
 * neighbours in each direction by their index in boxes; null where the word ends.
 */
@Parcelize
data class CrosswordsModel(
    val id: String,
    val boxes: List<Box>,
) : Parcelable {

    @Parcelize
    data class Box(
        val id: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val nextHorizontal: Int? = null,
        val prevHorizontal: Int? = null,
        val nextVertical: Int? = null,
        val prevVertical: Int? = null,
    ) : Parcelable {
        fun nextNeighbor(orientation: PuzzleOrientation): Int? = when (orientation) {
            PuzzleOrientation.HORIZONTAL -> nextHorizontal
            PuzzleOrientation.VERTICAL -> nextVertical
        }

        fun prevNeighbor(orientation: PuzzleOrientation): Int? = when (orientation) {
            PuzzleOrientation.HORIZONTAL -> prevHorizontal
            PuzzleOrientation.VERTICAL -> prevVertical
        }
    }
}

/**
 * The direction in which typing moves from box to box.
 */
enum class PuzzleOrientation {
    HORIZONTAL,
    VERTICAL;

    fun switched(): PuzzleOrientation = if (this == HORIZONTAL) VERTICAL else HORIZONTAL
}
