package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.unit.IntSize

internal object LayoutUtils {
    /**
     * A square size counts as landscape, as for the configuration.
     */
    fun isPortrait(size: IntSize): Boolean = size.width < size.height
}
