package fi.selbenix.editions.reader.rendering

import fi.selbenix.common.Log

/**
 * Counts the readers rendering one issue; the issue is being rendered while the count is above 0.
 */
class IssueRenderingLifecycle private constructor(val issueId: String) : IssueRenderingLifecycleListener {
    var openContexts: Int = 0
        private set

    val isRendering: Boolean
        get() = openContexts > 0

    @Synchronized
    override fun issueRenderingContextDidBeginForIssue(issueId: String) {
        openContexts++
    }

    @Synchronized
    override fun issueRenderingContextDidEndForIssue(issueId: String) {
        if (openContexts == 0) {
            Log.error("Rendering context of issue $issueId ended without a beginning")
            return
        }
        openContexts--
    }

    companion object {
        @JvmStatic
        fun create(issueId: String): IssueRenderingLifecycle = IssueRenderingLifecycle(issueId)
    }
}
