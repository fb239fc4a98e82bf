package fi.selbenix.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Launches [block] in this scope. An exception it throws carries, as a suppressed exception, the stack of the
 * code that launched it (the outer scope), which the coroutine's own stack does not show.
 */
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    val launchedFrom = Throwable("Launched from here")
    return launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.addSuppressed(launchedFrom)
            throw e
        }
    }
}

@JvmName("launchInScopeWithOuterScope")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)
