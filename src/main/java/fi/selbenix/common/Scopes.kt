package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide coroutine scopes; a failing child does not cancel the others. */
object Scopes {
    val main: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
