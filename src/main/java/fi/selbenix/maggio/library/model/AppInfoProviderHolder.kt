package fi.selbenix.maggio.library.model

/**
 * Holds the AppInfoProvider that the launch made.
 */
object AppInfoProviderHolder {
    @Volatile
    var appInfoProvider: AppInfoProvider? = null
}
