package fi.selbenix.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Where coroutines do their kind of work. */
object CoroutineContexts {
    /** CPU-bound work such as decoding and rendering images. */
    val cpuPool: CoroutineContext = Dispatchers.Default
}
