package fi.selbenix.maggio.library.assetpacks

import java.io.File

/**
 * An unpacked asset pack: the HTML, scripts and images that the app config's asset pack holds.
 */
class AssetPack(val directory: File)
