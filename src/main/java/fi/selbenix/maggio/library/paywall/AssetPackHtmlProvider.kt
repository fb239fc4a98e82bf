package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/**
 * Given the asset pack whose HTML the paywall shows, and the MRAID script file that the ad service
 * gives, if any; nothing in the app asks it for them yet.
 */
object AssetPackHtmlProvider {
    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {}
}
