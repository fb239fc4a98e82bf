/*
 * Builds the book library UI settings from the app's optional books detail-view config, passing
 * the blurred-background flag straight through and keeping a default cover size only when it is
 * fully given.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.io.model.AppConfig

fun AppConfig.getBooksUiConfiguration(): BookLibraryUiConfiguration {
    val detailConfig = booksConfig?.detailView
    val showBlurredBackground = detailConfig?.showBlurredBackground
    val defaultCoverSize = run {
        val w = detailConfig?.defaultCoverWidth
        val h = detailConfig?.defaultCoverHeight
        // Both dimensions must be present and positive after toInt, so width 120 with height 0
        // gives null and no default cover size.
        if (w != null && h != null && w.toInt() > 0 && h.toInt() > 0) IntSize(w.toInt(), h.toInt()) else null
    }
    return BookLibraryUiConfiguration(showBlurredBackground = showBlurredBackground, defaultCoverSize = defaultCoverSize)
}
