/*
 * Resolves the icon, tint colour and title for each top bar button from an optional TopBarConfig,
 * the asset pack currently supplied by Provider.static, and bundled drawables and strings. Each
 * drawable lookup tries the config's asset name first, then an asset pack drawable named after the
 * button id, and for most buttons a bundled drawable last. Tint and title depend on a toggle-state
 * map, which only changes the result for the bookmark button. No state is kept between calls, so
 * the methods can be called in any order.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TopBarButtonId
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * Provides icons based on button id and toggle state for the top bar, either from the given
 * config, the asset pack, or fallback icons as a last resort.
 * @param resources The standard Android resources for providing strings.
 * @param topBarConfig The top bar config to get the icons from.
 */
class TopBarButtonResourceProvider(
    private val resources: Resources,
    private val topBarConfig: TopBarConfig?
) {

    /**
     * The asset pack is fetched from the provider on every call instead of being stored, so each
     * lookup uses whatever pack the provider returns at that moment, or none.
     */
    private fun getAssetPack(): AssetPack? {
        return Provider.static.assetPackProvider.getAssetPack()
    }

    /**
     * Only the config-named asset is tried, with no bundled fallback, so this is null when there
     * is no config, no backArrowAsset, no asset pack, or the pack lacks that drawable.
     */
    fun backButtonDrawable(): Drawable? {
        return topBarConfig?.backArrowAsset?.let {
            getAssetPack()?.getDrawable(it)
        }
    }

    /**
     * Bookmark and Custom buttons have no bundled fallback, so this can return null for them.
     */
    fun buttonDrawable(id: TopBarButtonId): Drawable? {
        return when(id) {
            // If settingsConfig exists but the pack lacks its iconAsset, the elvis chain still
            // falls through to the id-named asset and then the bundled settings icon.
            TopBarButtonId.Settings -> (
                (topBarConfig?.settingsConfig)
                    ?.let { getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_settings, null))
            TopBarButtonId.Search -> (
                (topBarConfig?.searchConfig)
                    ?.let { getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_search, null))
            TopBarButtonId.Notifications -> {
                (topBarConfig?.notificationsConfig)
                    ?.let { getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_notifications, null)
            }
            TopBarButtonId.Share -> {
                (topBarConfig?.shareArticleConfig)
                    ?.let {  getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_share, null)
            }
            // Uses the same lookup order as the other built-in buttons, ending with the bundled
            // download drawable.
            TopBarButtonId.Downloads -> {
                (topBarConfig?.downloadsConfig)
                    ?.let { getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_top_bar_download, null)
            }
            is TopBarButtonId.Custom -> {
                (topBarConfig?.identifiedButtons
                    ?.firstOrNull { it.id == id })
                    ?.let { getAssetPack()?.getDrawable(it.iconAsset) }
                    ?: getAssetPack()?.getDrawable(id.name)
            }
            // Only the id-named asset is tried here; icons that follow the toggle state come from
            // toggleButtonDrawable.
            TopBarButtonId.Bookmark -> { getAssetPack()?.getDrawable(id.name)
            }
        }
    }

    /**
     * Falls back to white when no colour group is configured for the id.
     */
    fun buttonTint(context: Context, toggleState: Map<TopBarButtonId, Boolean>, id: TopBarButtonId): Int {
        val colorGroup = when(id) {
            TopBarButtonId.Bookmark -> {
                // A missing map entry makes this comparison false, so an id absent from
                // toggleState counts as unselected.
                if (toggleState[id] == true) {
                    topBarConfig?.bookmarkConfig?.selected?.colorGroup
                } else {
                    topBarConfig?.bookmarkConfig?.unselected?.colorGroup
                }
            }
            TopBarButtonId.Search -> {
                topBarConfig?.searchConfig?.colorGroup
            }
            TopBarButtonId.Notifications -> {
                topBarConfig?.notificationsConfig?.colorGroup
            }
            TopBarButtonId.Settings -> {
                topBarConfig?.settingsConfig?.colorGroup
            }
            TopBarButtonId.Share -> {
                topBarConfig?.shareArticleConfig?.colorGroup
            }
            TopBarButtonId.Downloads -> {
                topBarConfig?.downloadsConfig?.colorGroup
            }
            is TopBarButtonId.Custom -> {
                (topBarConfig?.identifiedButtons
                    ?.firstOrNull { it.id == id })?.colorGroup
            }
        }

        // colorForCurrentTheme picks the group's colour using the given context.
        return colorGroup?.colorForCurrentTheme(context) ?: Color.WHITE
    }

    /**
     * Never returns null: an unmatched Custom button yields an empty string.
     */
    fun buttonTitle(id: TopBarButtonId, toggleState: Map<TopBarButtonId, Boolean>): String {
        val title = when (id) {
            TopBarButtonId.Bookmark -> {
                // A true toggle gives "Remove bookmark", while false or a missing entry gives "Add
                // bookmark".
                if (toggleState[id] == true) "Remove bookmark" else "Add bookmark"
            }
            TopBarButtonId.Search -> resources.getString(R.string.ui_top_bar_button_search)
            TopBarButtonId.Notifications -> resources.getString(R.string.ui_top_bar_button_notifications)
            TopBarButtonId.Settings -> resources.getString(R.string.ui_top_bar_button_settings)
            TopBarButtonId.Share -> resources.getString(R.string.ui_top_bar_button_share)
            TopBarButtonId.Downloads -> resources.getString(R.string.ui_top_bar_button_downloads)
            is TopBarButtonId.Custom -> {
                // A Custom button matches the first identifiedButtons entry whose id equals it, so
                // duplicate ids after the first are never used.
                topBarConfig?.identifiedButtons
                    ?.firstOrNull { it.id == id }?.title
            }
        }

        return title ?: ""
    }

    /**
     * Only Bookmark reacts to isActive; every other id returns the asset named after it, or null.
     */
    fun toggleButtonDrawable(id: TopBarButtonId, isActive: Boolean): Drawable? {
        return when(id) {
            TopBarButtonId.Bookmark -> {
                topBarConfig
                    ?.bookmarkConfig
                    ?.let {
                        // With bookmarkConfig present, the selected or unselected asset is tried
                        // before the bundled filled or outline icon. Without that config, the
                        // id-named asset is used for both states.
                        if (isActive) {
                            (getAssetPack()?.getDrawable(it.selected.iconAsset))
                                ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark_filled, null)
                        } else {
                            (getAssetPack()?.getDrawable(it.unselected.iconAsset))
                                ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark, null)
                        }
                    }
                    ?: getAssetPack()?.getDrawable(id.name)
            }
            else -> { getAssetPack()?.getDrawable(id.name)
            }
        }
    }

}
