package fi.selbenix.editions.reader.editions.compose

/**
 * Shared between the pages' gesture detector and a view inside a page (an ad) that may take a
 * touch for itself: type tells the detector who handles the current touch.
 */
class TouchConnection {

    enum class Type {
        // The inner view scrolls vertically and keeps the gesture
        VERTICAL_HANDLED,
        // The inner view left the gesture to the pages
        UNHANDLED,
        // The inner view has not decided yet
        PENDING,
        // No inner view takes part in the touch
        NONE
    }

    var type: Type = Type.NONE
}
