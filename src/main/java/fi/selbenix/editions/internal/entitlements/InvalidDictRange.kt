/*
 * Log message that embeds a whole product JSON object, reporting it as an invalid dict range.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import org.json.JSONObject

class InvalidDictRange(
    val productJson: JSONObject,
) : Log.LogMessage {
    override fun message() = "Invalid dict range: $productJson"
}
