/*
 * Log message that embeds a range JSON object lacking its from field, its to field or both.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import org.json.JSONObject

class MissingFromToFields(
    val rangeJson: JSONObject,
) : Log.LogMessage {
    override fun message() = "Missing from and/or to fields: $rangeJson"
}
