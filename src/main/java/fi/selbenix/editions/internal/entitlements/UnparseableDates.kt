/*
 * Log message that embeds a range JSON object whose dates could not be parsed.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import org.json.JSONObject

class UnparseableDates(
    val rangeJson: JSONObject,
) : Log.LogMessage {
    override fun message() = "Could not parse dates: $rangeJson"
}
