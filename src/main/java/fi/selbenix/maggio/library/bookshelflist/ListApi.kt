/*
 * Builds authenticated download requests for a list service rooted at baseUrl: fetching
 * everything, putting an item into a list, and deleting it. Item URLs extend baseUrl with listId
 * and itemId path segments. Each builder calls headers() as it runs, so every request carries the
 * token jwtProvider returns at that moment as a Bearer Authorization header.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ListApi(
    private val baseUrl: String,
    private val jsonSerialization: Json,
    private val jwtProvider: () -> String?,
) {
    private val uri = Uri.parse(baseUrl)

    private fun headers(): Map<String, String> {
        // A null token, or one whose sub claim is null, throws AuthenticationNotFoundException, so
        // no request is built without a usable token.
        val jwtToken = jwtProvider()?.let(::Jwt)?.takeIf { it.sub != null }
            ?: throw AuthenticationNotFoundException()
        return mapOf(AUTHORIZATION_HEADER to "Bearer ${jwtToken.jwt}")
    }

    fun getAllRequest(): UrlDownloadRequest {
        return UrlDownloadRequest(
            URL(baseUrl),
            headers = headers(),
        )
    }

    fun addRequest(listId: String, itemId: String, content: Map<String, *>): UrlDownloadRequest {
        // appendPath percent-encodes each id, so a slash inside listId stays within one path
        // segment.
        val url = uri.buildUpon()
            .appendPath(listId)
            .appendPath(itemId)
            .build()
            .toString()
        // Empty content sends no body and no JSON content type; otherwise the map is wrapped under
        // a "properties" key, giving {"properties":{...}}.
        val body = mapOf("properties" to content).takeIf { content.isNotEmpty() }
            ?.let { jsonSerialization.encodeToString(it) }
        return UrlDownloadRequest(
            URL(url),
            method = URLDownload.RequestMethod.PUT,
            headers = headers(),
            contentType = ContentType.JSON.takeIf { content.isNotEmpty() },
            body = body,
        )
    }

    fun deleteRequest(listId: String, itemId: String): UrlDownloadRequest {
        val url = uri.buildUpon()
            .appendPath(listId)
            .appendPath(itemId)
            .build()
            .toString()
        return UrlDownloadRequest(
            URL(url),
            method = URLDownload.RequestMethod.DELETE,
            headers = headers(),
        )
    }

    companion object {
        private const val AUTHORIZATION_HEADER = "Authorization"
    }
}
