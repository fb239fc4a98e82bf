/*
 * Records which issues a product tag grants. A null range list means every issue. Otherwise a date
 * counts when it lies inside some from–to pair.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import java.util.Date

data class IssueProductAccessEntitlement(
    val productTag: String,
    val ranges: List<List<Date>>?,
) {
    val hasAccessToAllIssues get() = ranges == null

    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) {
            return true
        }
        if (date == null) {
            Log.warn { "Cannot check ranges for a null date" }
            return false
        }
        // Both bounds are inclusive, so from time 100 and to time 200 cover both 100 and 200.
        return ranges?.any { (from, to) ->
            val isOnOrAfterFrom = from.time <= date.time
            val isOnOrBeforeTo = to.time >= date.time
            isOnOrAfterFrom && isOnOrBeforeTo
        } ?: false
    }
}
