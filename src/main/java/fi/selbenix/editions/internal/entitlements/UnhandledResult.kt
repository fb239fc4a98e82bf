/*
 * Log message that embeds, as a string, a response processor result that could not be handled.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

class UnhandledResult(
    val result: DistAuthorizationResponseProcessor.Result,
) : Log.LogMessage {
    override fun message() = "Could not handle result: $result"
}
