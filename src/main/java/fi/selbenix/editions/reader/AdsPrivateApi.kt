package fi.selbenix.editions.reader

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.UrlDownloadFactory

/**
 * Reaches the ad manager's networking, which the reader downloads issues through too.
 */
internal object AdsPrivateApi {
    fun getAppdataNetworking(adManager: AdManager): UrlDownloadFactory = adManager.appdataNetworking
}
