/*
 * Builds downloads for the distribution service and queues them. The helpers join a base URL and a
 * path, then create an in-memory download with optional If-None-Match and Authorization headers.
 * Each request method of DistributionServiceHelper builds such a download, sets a listener that
 * forwards completion to the caller's callback, and then queues it.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL
import java.util.Locale

internal fun formatEndpoint(
    endpoint: String?,
    format: String,
): String? {
    return if (endpoint?.startsWith("http://") == true || endpoint?.startsWith("https://") == true) {
        endpoint
    } else {
        String.format(Locale.ENGLISH, format, endpoint)
    }
}

/**
 * A slash is added only when the base has no trailing slash, so "a" and "b" give "a/b", as do "a/"
 * and "b". A null or empty base gives "/b".
 */
private fun appendPathToURL(
    baseUrl: String?,
    path: String,
): String {
    if (baseUrl == null || baseUrl.isEmpty()) {
        return "/$path"
    }

    return if (baseUrl.last() == '/') {
        baseUrl + path
    } else {
        "$baseUrl/$path"
    }
}

/**
 * Builds only a query string starting with "?". Values are inserted as given, with no URL
 * encoding.
 */
fun appConfigPath(
    bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String,
): String {
    return "?" +
        "bundle_identifier=$bundleIdentifier" +
        "&client_version=$clientVersion" +
        "&build_version=$buildVersion" +
        "&device_type=$deviceType"
}

/**
 * Same shape as appConfigPath, except that the bundle identifier is sent as preview_identifier and
 * no client version is sent.
 */
fun previewAppConfigPath(
    bundleIdentifier: String,
    buildVersion: String,
    deviceType: String,
): String {
    return "?" +
        "preview_identifier=$bundleIdentifier" +
        "&build_version=$buildVersion" +
        "&device_type=$deviceType"
}

/**
 * Throws IllegalStateException through error() when getUrlFromString returns null for the joined
 * string.
 */
fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    return configureDownload(
        URLDownload.getUrlFromString(appendPathToURL(baseUrl, path))
            ?: error("Invalid URL."),
        downloadQueue,
        eTag,
        authorization,
    )
}

fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    return configureDownload(
        URLDownload.getUrlFromString(url)
            ?: error("Invalid URL."),
        downloadQueue,
        eTag,
        authorization,
    )
}

fun configureDownload(
    url: URL,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    // The download is created through the queue's factory but is not queued here.
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
        readTimeout = 60_000
    }
    // Headers are set only for non-null values, so with no eTag the request is sent without a
    // condition.
    if (eTag != null) {
        download.setRequestHeader("If-None-Match", eTag)
    }
    if (authorization != null) {
        download.setRequestHeader("Authorization", authorization)
    }
    return download
}

internal fun configureCallback(
    download: URLDownload,
    callback: DistributionServiceHelper.DistributionServiceCallback,
) {
    // Replaces the download's listener and passes the download, the success flag and the exception
    // straight through.
    download.listener = object : URLDownload.Listener {
        override fun onCompletion(
            download: URLDownload,
            success: Boolean,
            exception: Exception?,
        ) {
            callback.onRequestFinished(download, success, exception)
        }
    }
}

/**
 * Requests to the distribution service at the endpoint: sign-in checks and entitlements. Also gives
 * the issue list's URL: the app config's issue list URL when that is absolute, or else the format
 * filled with the version path and the server name.
 */
class DistributionServiceHelper(
    private val endpoint: String,
    private val downloadQueue: IUrlDownloadQueue,
    private val issueListUrlFormat: String,
    private val issueListVersionPath: String,
) {
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?)
    }

    /**
     * Both authenticate methods send the string unchanged as the Authorization header, with no
     * scheme prefix added.
     */
    fun performAuthenticateRequestWithBasicAuthorization(authorization: String, callback: DistributionServiceCallback) {
        perform(configureUrlDownload(endpoint, "authenticate", downloadQueue, authorization = authorization), callback)
    }

    fun performAuthenticateRequestWithAuthorizationHeader(authorization: String, callback: DistributionServiceCallback) {
        perform(configureUrlDownload(endpoint, "authenticate", downloadQueue, authorization = authorization), callback)
    }

    /**
     * With a null authorization, the request is sent without an Authorization header.
     */
    fun performEntitlementsRequest(authorization: String?, callback: DistributionServiceCallback) {
        perform(configureUrlDownload(endpoint, "entitlements", downloadQueue, authorization = authorization), callback)
    }

    fun issueListUrl(serverName: String?, editionsIssueListUrl: String?): String? {
        // Returns null only when both inputs are null. Otherwise the config URL is used first.
        // With only a server name, "list/" + "paper" becomes "list/paper" before it is formatted.
        if (editionsIssueListUrl == null && serverName == null) return null
        return formatEndpoint(editionsIssueListUrl ?: "$issueListVersionPath$serverName", issueListUrlFormat)
    }

    private fun perform(download: URLDownload, callback: DistributionServiceCallback) {
        // The listener is attached before the download is queued.
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
    }
}
