/*
 * Log message that names the index at which a guid was invalid.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

class InvalidGuidAtIndex(
    val index: Int,
) : Log.LogMessage {
    override fun message() = "Invalid guid at index $index"
}
