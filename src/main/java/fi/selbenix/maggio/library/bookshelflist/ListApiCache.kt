package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import io.reactivex.Single
import java.io.File
import java.util.concurrent.Executor

/**
 * Caches list API responses.
 */
class ListApiCache(private val persistence: ListApiCachePersistence) {
    /** Creates a cache instance connected to [file]. */
    constructor(file: File) : this(ListApiCacheFile(file))

    /** Executor for posting operations on FS thread. */
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Caches data. This method completes as soon as the request is enqueued.
     */
    fun cache(data: String) {
        // The save only goes onto the FS executor, so callers get no completion signal and never
        // see a failure.
        fsExecutor.execute { persistence.save(data) }
    }

    /**
     * Deletes cached file. This method completes as soon as the request is enqueued.
     */
    fun delete() {
        fsExecutor.execute { persistence.delete() }
    }

    /**
     * Lazy read stream with an operation enqueued when the chain of operators is subscribed to.
     */
    fun read(): Single<String> = Single.create { emitter ->
        fsExecutor.execute {
            try {
                // A missing cache makes read() return null. The !! then throws, so subscribers get
                // onError instead of a null value.
                emitter.onSuccess(persistence.read()!!)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }
}
