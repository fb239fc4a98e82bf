package fi.selbenix.maggio.library.ui

/** Where the user came from when something opens. */
enum class NavigationSource {
    Editions,
}
