// Part of the stand-in for the ad service's client (see ../AdManager.kt).
package fi.selbenix.ads.interfaces

interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        fun onFailedTokenDownload()

        fun onReceivedToken(userToken: String)
    }
}
