package fi.selbenix.maggio.library.n3k

/**
 * Holds the app's ConfigSelector.
 */
object ConfigSelectorHolder {
    var configSelector: ConfigSelector? = null
        private set

    fun inject(configSelector: ConfigSelector) {
        this.configSelector = configSelector
    }
}
