package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Error reports and the breadcrumbs that lead to them. No crash-reporting service is linked, so a report goes to
 * the log with the latest breadcrumbs.
 */
object RichieErrorReporting {
    private const val MAX_BREADCRUMBS = 50
    private val breadcrumbs = ArrayDeque<String>()

    @JvmStatic
    fun addBreadcrumb(message: String) {
        synchronized(breadcrumbs) {
            if (breadcrumbs.size == MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast(message)
        }
        Log.debug { "Breadcrumb: $message" }
    }

    @JvmStatic
    fun sendErrorReport(message: String, title: String, details: Map<String, String>) {
        Log.error("$title: $message $details; breadcrumbs: ${recentBreadcrumbs()}")
    }

    @JvmStatic
    fun sendErrorReport(throwable: Throwable) {
        Log.error("Error report; breadcrumbs: ${recentBreadcrumbs()}", throwable)
    }

    private fun recentBreadcrumbs(): List<String> = synchronized(breadcrumbs) { breadcrumbs.toList() }
}
