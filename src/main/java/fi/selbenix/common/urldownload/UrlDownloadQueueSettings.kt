package fi.selbenix.common.urldownload

/** Settings of every download queue in the process, set from the app config. */
object UrlDownloadQueueSettings {
    /** When set, HTTP errors of downloads are not sent as error reports. */
    @Volatile
    var isErrorReportingDisabled: Boolean = false
}
