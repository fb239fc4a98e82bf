package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.UserProfile

/**
 * Selects the News3000 layout configuration of the news feeds from the user profile's app config,
 * as it is when asked (live).
 */
class ConfigSelector private constructor(private val userProfile: UserProfile) {
    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector = ConfigSelector(userProfile)
    }
}
