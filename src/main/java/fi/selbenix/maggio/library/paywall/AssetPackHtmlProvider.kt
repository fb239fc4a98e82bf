package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/**
 * Keeps the asset pack whose HTML the paywall shows, and the MRAID script file that the ad
 * service gives, if any.
 */
object AssetPackHtmlProvider {
    var assetPack: AssetPack? = null
        private set
    private var mraidFileProvider: () -> File? = { null }

    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        this.assetPack = assetPack
        this.mraidFileProvider = mraidFileProvider
    }

    fun mraidFile(): File? = mraidFileProvider()
}
