package fi.selbenix.editions.reader.rendering

/**
 * Told when a reader starts and stops rendering the pages of an issue.
 */
interface IssueRenderingLifecycleListener {
    fun issueRenderingContextDidBeginForIssue(issueId: String)

    fun issueRenderingContextDidEndForIssue(issueId: String)
}
