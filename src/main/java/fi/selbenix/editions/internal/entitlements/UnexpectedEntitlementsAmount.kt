/*
 * Log message that embeds the entitlements JSON when it holds an unexpected number of values while
 * everything is true.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import org.json.JSONObject

class UnexpectedEntitlementsAmount(
    val entitlementsJson: JSONObject,
) : Log.LogMessage {
    override fun message(): String {
        return "Unexpected amount of entitlements values when 'everything: true': $entitlementsJson"
    }
}
