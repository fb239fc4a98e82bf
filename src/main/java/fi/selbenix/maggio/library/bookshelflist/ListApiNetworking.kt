/*
 * Turns list operations into HTTP requests and runs them, mapping each outcome to success or a
 * Failure that carries the operation. Callers first build a request with a make*Request method,
 * which can throw before any network work starts. They then pass that request to add, delete or
 * getAll. Each run goes through requestFactory as an in-memory response. Transport errors become
 * NetworkError and unexpected status codes become BadStatus, while getAll also parses the body
 * through ListApiParser.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single
import kotlin.text.Charsets
import java.net.MalformedURLException

internal class ListApiNetworking(
    private val api: ListApi,
    private val requestFactory: UrlSingleFactory,
    private val bookshelfListParser: ListApiParser,
) {
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeAddRequest(add: Operation.Add): UrlDownloadRequest {
        return api.addRequest(add.list, add.item, add.body)
    }

    fun add(add: Operation.Add, request: UrlDownloadRequest): Single<Unit> {
        // The error handler sits before flatMap, so it only wraps failures of the download itself;
        // a BadStatus raised below is not rewrapped as NetworkError.
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { throwable: Throwable ->
                Single.error(Failure.NetworkError(add, throwable))
            }
            .flatMap { response: UrlDownloadResponse.Memory ->
                if (response.statusCode in 200..299) {
                    // Any 2xx status counts as success, so 201 or 204 pass while 404 becomes
                    // BadStatus.
                    Single.just(Unit)
                } else {
                    Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeDeleteRequest(delete: Operation.Delete): UrlDownloadRequest {
        return api.deleteRequest(delete.list, delete.item)
    }

    fun delete(delete: Operation.Delete, request: UrlDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { throwable: Throwable ->
                Single.error(Failure.NetworkError(delete, throwable))
            }
            .flatMap { response: UrlDownloadResponse.Memory ->
                if (response.statusCode in 200..299) {
                    Single.just(Unit)
                } else {
                    Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeGetAllRequest(): UrlDownloadRequest {
        return api.getAllRequest()
    }

    fun getAll(request: UrlDownloadRequest): Single<ListApiDataContainer> {
        // Unlike add and delete, only an exact 200 succeeds here, so a 204 is reported as
        // BadStatus.
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { throwable: Throwable ->
                Single.error(Failure.NetworkError(Operation.GetAll, throwable))
            }
            .flatMap { response: UrlDownloadResponse.Memory ->
                if (response.statusCode == 200) {
                    try {
                        // The body bytes are decoded as UTF-8, and the raw text is kept in the
                        // container beside the parsed data.
                        val text = String(response.bytes, Charsets.UTF_8)
                        val data = bookshelfListParser.parse(text)
                        Single.just(
                            ListApiDataContainer(
                                data,
                                text
                            )
                        )
                    } catch (error: Exception) {
                        // The parser absorbs SerializationException itself and returns empty data,
                        // so only other exceptions from decoding or parsing end up as BadData.
                        Single.error(Failure.BadData(Operation.GetAll, error))
                    }
                } else {
                    Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
    }
}
