/*
 * Holds one top-bar button's settings, where only the icon asset and color group are required
 * besides the name.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

/**
 * When no id is passed, the id is a Custom id built from the name.
 */
data class IdentifiedButtonConfig(
    val name: String,
    val url: String?,
    val title: String?,
    val shareUrlField: String?,
    override val iconAsset: String,
    override val colorGroup: ColorGroup,
    override val id: TopBarButtonId = TopBarButtonId.Custom(name)
) : TopBarButton
