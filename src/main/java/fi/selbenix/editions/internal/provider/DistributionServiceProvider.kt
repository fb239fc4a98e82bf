package fi.selbenix.editions.internal.provider

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.io.DistributionServiceHelper

/**
 * Keeps what the launch configures the distribution service with: the server name and issue list
 * URL of the app config, the networking, the endpoint (the resource m_distribution_service_endpoint)
 * and the issue list URL format.
 */
object DistributionServiceProvider : IDistributionServiceProvider {
    private var serverName: () -> String? = { null }
    private var editionsIssueListUrl: () -> String? = { null }
    private lateinit var networking: AppdataNetworking
    private lateinit var endpoint: String
    private lateinit var issueListUrlFormat: String
    private lateinit var issueListVersionPath: String

    fun configure(
        issuesEtagStore: SharedPreferences,
        authorization: () -> String?,
        serverName: () -> String?,
        networking: AppdataNetworking,
        endpoint: String,
        issueListUrlFormat: String,
        issueListVersionPath: String,
        editionsIssueListUrl: () -> String?,
    ) {
        this.serverName = serverName
        this.networking = networking
        this.endpoint = endpoint
        this.issueListUrlFormat = issueListUrlFormat
        this.issueListVersionPath = issueListVersionPath
        this.editionsIssueListUrl = editionsIssueListUrl
    }

    /**
     * The issue list URL of the current app config, or null without a server name or URL.
     */
    fun issueListUrl(): String? = newContentService().issueListUrl(serverName(), editionsIssueListUrl())

    override fun newContentService(): DistributionServiceHelper =
        DistributionServiceHelper(endpoint, networking, issueListUrlFormat, issueListVersionPath)
}
