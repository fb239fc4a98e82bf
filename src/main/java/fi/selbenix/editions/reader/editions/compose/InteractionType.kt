package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset

/**
 * How a gesture on the pages ended, reported once per gesture.
 */
sealed class InteractionType {
    data class Pan(val centroid: Offset) : InteractionType()
    data class Zoom(val centroid: Offset) : InteractionType()
    object Fling : InteractionType()
    object Tap : InteractionType()
    object DoubleTap : InteractionType()
}
