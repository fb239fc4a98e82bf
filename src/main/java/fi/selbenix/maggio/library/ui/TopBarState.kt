/*
 * Describes what the top bar shows (config, buttons, toggle states, title mode, close handler,
 * location) and merges every button callback source into one actions map when each state is built.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.TopBarConfig

internal data class TopBarState(
    val config: TopBarConfig?,
    val buttons: List<TopBarButtonId>,
    val toggleState: Map<TopBarButtonId, Boolean> = emptyMap(),
    val titleMode: TopBarTitleMode,
    val close: (() -> Unit)? = null,
    private val callbacks: Map<TopBarButtonId, () -> Unit> = mapOf(),
    val location: TopBarLocation = TopBarLocation.Other,
) {
    /**
     * If a button id appears in several maps, the later map wins, so callbacks passed in override
     * custom-button callbacks, which override the defaults.
     */
    val actions = defaultCallbacks(config) + customButtonCallbacks(config) + callbacks

    companion object {
        /**
         * Empty starting state: no config, no buttons, hidden title, and actions built from a null
         * config.
         */
        val default = TopBarState(
            config = null,
            buttons = emptyList(),
            toggleState = emptyMap(),
            titleMode = TopBarTitleMode.Hidden,
            close = null,
            callbacks = emptyMap(),
            location = TopBarLocation.Other,
        )
    }
}
