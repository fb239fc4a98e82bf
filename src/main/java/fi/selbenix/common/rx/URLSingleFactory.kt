package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue

/** Made for the URL downloads of Rx code (news merging) through the given queue; nothing downloads with it yet. */
class URLSingleFactory private constructor(downloadQueue: IUrlDownloadQueue) {
    companion object {
        @JvmStatic
        fun make(downloadQueue: IUrlDownloadQueue): URLSingleFactory = URLSingleFactory(downloadQueue)
    }
}
