package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue

/** Makes the URL downloads of Rx code (news merging) through the given queue. */
class URLSingleFactory private constructor(private val downloadQueue: IUrlDownloadQueue) {
    companion object {
        @JvmStatic
        fun make(downloadQueue: IUrlDownloadQueue): URLSingleFactory = URLSingleFactory(downloadQueue)
    }
}
