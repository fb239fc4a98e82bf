package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.model.AppInfoProviderHolder

/**
 * The user token that the launch got from the ad service, if any.
 */
object UserTokenGateway {
    fun userToken(): String? = AppInfoProviderHolder.appInfoProvider?.userToken
}
