/*
 * Holds a layout transition's progress, its state (pages, grid or running), and optional source
 * layout and zoomed item.
 */
package fi.selbenix.editions.reader.editions.compose

internal data class LayoutTransition(
    val progress: Float = 1f,
    val state: State = State.Pages,
    val sourceInfo: LayoutInfo? = null,
    val zoomedItem: ItemLayoutAttributes? = null
) {

    enum class State {
        Pages,
        Grid,
        Running
    }
}
