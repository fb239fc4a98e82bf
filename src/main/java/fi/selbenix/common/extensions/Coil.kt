package fi.selbenix.common.extensions

import android.content.Context
import coil3.ImageLoader
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.transitionFactory
import coil3.transition.CrossfadeTransition
import coil3.transition.Transition

/**
 * Builds an image request and enqueues it, with a 200 ms crossfade when [crossfade] is set
 * and no transition otherwise.
 */
fun ImageLoader.buildAndEnqueue(
    context: Context,
    crossfade: Boolean = true,
    requestBuilder: ImageRequest.Builder.() -> ImageRequest.Builder,
): Disposable {
    // The transition is set before requestBuilder runs, so the caller's builder can still replace
    // it.
    val request = ImageRequest.Builder(context)
        .transitionFactory(
            if (crossfade) {
                // Crossfade duration of 200 milliseconds.
                CrossfadeTransition.Factory(200)
            } else {
                Transition.Factory.NONE
            },
        )
        .let(requestBuilder)
        .build()

    return enqueue(request)
}
