package fi.selbenix.maggio.library.n3k

/**
 * Given the app's ConfigSelector; nothing in the app asks for it yet.
 */
object ConfigSelectorHolder {
    fun inject(configSelector: ConfigSelector) {}
}
