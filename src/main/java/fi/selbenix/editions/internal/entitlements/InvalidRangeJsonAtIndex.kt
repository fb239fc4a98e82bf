/*
 * Log message that names the index of a range whose JSON was invalid.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

class InvalidRangeJsonAtIndex(
    val rangeIndex: Int,
) : Log.LogMessage {
    override fun message() = "Invalid range json at index $rangeIndex"
}
