package fi.selbenix.maggio.library.assetpacks

/**
 * Holds the asset pack of the current app config, once it is downloaded.
 */
object AssetPackHolder {
    @Volatile
    var assetPack: AssetPack? = null
}
