package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue

/**
 * Made to post ad and content impression beacons (requests to tracking URLs) through a download queue; nothing posts
 * one yet.
 */
class ImpressionBeaconPoster private constructor(downloadQueue: IUrlDownloadQueue) {
    companion object {
        @JvmStatic
        fun makeURLDownloading(downloadQueue: IUrlDownloadQueue): ImpressionBeaconPoster = ImpressionBeaconPoster(downloadQueue)
    }
}
