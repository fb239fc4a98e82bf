package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue

/** Posts ad and content impression beacons (requests to tracking URLs) through a download queue. */
class ImpressionBeaconPoster private constructor(private val downloadQueue: IUrlDownloadQueue) {
    companion object {
        @JvmStatic
        fun makeURLDownloading(downloadQueue: IUrlDownloadQueue): ImpressionBeaconPoster = ImpressionBeaconPoster(downloadQueue)
    }
}
