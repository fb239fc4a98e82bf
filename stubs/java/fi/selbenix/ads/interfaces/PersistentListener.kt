// Part of the stand-in for the ad service's client (see ../AdManager.kt): told how each ad load goes.
package fi.selbenix.ads.interfaces

import java.io.File

interface PersistentListener {
    fun onDownloadStarted(adUuid: String, containerDir: File)

    fun onDownloadProgress(adUuid: String, containerDir: File, downloadedBytes: Long, expectedBytes: Long)

    fun onLoadStarted(adUuid: String, containerDir: File)

    fun onLocalCopyStarted(adUuid: String, containerDir: File)

    fun onLoaded(adUuid: String, containerDir: File)

    fun onLoadFailed(adUuid: String, containerDir: File)
}
