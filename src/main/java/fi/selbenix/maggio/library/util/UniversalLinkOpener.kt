package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * A screen that opens the program's own (universal) links. The screen that has one sets it in
 * Provider.universalLinkOpener while it lives.
 */
interface UniversalLinkOpener {
    fun isUniversalLink(url: String): Boolean

    fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        activity: Activity?,
        completion: (Boolean) -> Unit,
    )
}
