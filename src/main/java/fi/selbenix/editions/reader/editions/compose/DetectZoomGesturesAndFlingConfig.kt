/*
 * Holds gesture options: a double-tap disable check, read as a lambda, and a pan-zoom lock flag.
 */
package fi.selbenix.editions.reader.editions.compose

data class DetectZoomGesturesAndFlingConfig(
    val disableDoubleTap: () -> Boolean = { false },
    val panZoomLock: Boolean = false
)
