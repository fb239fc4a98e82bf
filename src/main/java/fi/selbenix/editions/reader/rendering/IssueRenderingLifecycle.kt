package fi.selbenix.editions.reader.rendering

/**
 * Counts the reader screens that draw one issue, so the issue's files are known to be in use
 * while the count is above zero.
 */
class IssueRenderingLifecycle private constructor(val issueId: String) : IssueRenderingLifecycleListener {
    private var renderingContextCount = 0

    val isRendering: Boolean
        @Synchronized get() = renderingContextCount > 0

    @Synchronized
    override fun issueRenderingContextDidBeginForIssue(issueId: String) {
        if (issueId == this.issueId) {
            renderingContextCount++
        }
    }

    @Synchronized
    override fun issueRenderingContextDidEndForIssue(issueId: String) {
        if (issueId == this.issueId && renderingContextCount > 0) {
            renderingContextCount--
        }
    }

    companion object {
        @JvmStatic
        fun create(issueId: String): IssueRenderingLifecycle = IssueRenderingLifecycle(issueId)
    }
}
