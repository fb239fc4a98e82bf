/*
 * Holds one grid entry's geometry: its rect, neighbour rects, padding, snapping points, zoom and
 * z-index, plus the ids it covers, whose count gives numItems.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

internal data class ItemLayoutAttributes(
    val index: Int,
    val rect: Rect,
    val leftItemRect: Rect,
    val rightItemRect: Rect,
    val padding: Padding,
    val snappingPoints: List<Float>,
    val ids: List<UUID>,
    val zIndex: Float = 0f,
    val zoom: Float = 1f,
    val skipFromGridLayout: Boolean = false
) {

    val numItems get() = ids.size

    /**
     * Keeps the size and every other field, placing the rect's top-left corner at offset.
     */
    fun moveTo(offset: Offset): ItemLayoutAttributes {
        val newRect = Rect(
            offset = offset,
            size = rect.size
        )
        return copy(rect = newRect)
    }

    override fun toString(): String {
        return "ItemLayoutAttributes(index=$index, rect=$rect, padding=$padding)"
    }

}
