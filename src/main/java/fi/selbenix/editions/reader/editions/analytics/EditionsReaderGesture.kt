package fi.selbenix.editions.reader.editions.analytics

/**
 * The gesture that brought the reader to a page or view, as analytics names it.
 */
enum class EditionsReaderGesture(val description: String) {
    None("none"),
    Tap("tap"),
    LeftSwipe("left swipe"),
    RightSwipe("right swipe")
}
