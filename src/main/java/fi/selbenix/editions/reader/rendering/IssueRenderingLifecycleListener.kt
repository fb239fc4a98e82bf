package fi.selbenix.editions.reader.rendering

/**
 * Told when a reader screen starts and stops drawing an issue's pages.
 */
interface IssueRenderingLifecycleListener {
    fun issueRenderingContextDidBeginForIssue(issueId: String)
    fun issueRenderingContextDidEndForIssue(issueId: String)
}
