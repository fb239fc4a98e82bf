package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.UserProfile

/**
 * Selects the News3000 layout configuration of the news feeds from the user profile's app config,
 * as it is when asked (live); nothing asks it yet.
 */
class ConfigSelector private constructor(userProfile: UserProfile) {
    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector = ConfigSelector(userProfile)
    }
}
