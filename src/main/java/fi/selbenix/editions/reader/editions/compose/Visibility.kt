package fi.selbenix.editions.reader.editions.compose

/**
 * Whether a view inside a page has been fully on screen: NotShown until it first is.
 */
internal enum class Visibility {
    NotShown,
    Visible,
    Invisible
}
