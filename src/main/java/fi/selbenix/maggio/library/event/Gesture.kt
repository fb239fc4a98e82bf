package fi.selbenix.maggio.library.event

/**
 * The gesture that led to an analytics event, as the event names it.
 */
enum class Gesture(val value: String) {
    LEFT_SWIPE("left swipe"),
    RIGHT_SWIPE("right swipe"),
}
