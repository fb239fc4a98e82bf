package fi.selbenix.editions.reader.editions.compose.layouts

/**
 * A zoom applied to the spread at index; yPosition is the top of that spread in the layout.
 */
internal data class AppliedZoom(val index: Int, val zoom: Float, val yPosition: Float)
