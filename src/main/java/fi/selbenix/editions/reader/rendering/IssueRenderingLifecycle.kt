package fi.selbenix.editions.reader.rendering

/**
 * Told when the reader screens start and stop drawing one issue; nothing in the app asks it whether
 * the issue is drawn.
 */
class IssueRenderingLifecycle private constructor(issueId: String) : IssueRenderingLifecycleListener {
    override fun issueRenderingContextDidBeginForIssue(issueId: String) {}

    override fun issueRenderingContextDidEndForIssue(issueId: String) {}

    companion object {
        @JvmStatic
        fun create(issueId: String): IssueRenderingLifecycle = IssueRenderingLifecycle(issueId)
    }
}
