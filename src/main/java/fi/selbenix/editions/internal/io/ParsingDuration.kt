/*
 * Log message giving elapsed time as (endTime - startTime) / 1000.0, so 1500 and 0 give 1.5
 * seconds.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.Log

class ParsingDuration(
    val endTime: Long,
    val startTime: Long,
) : Log.LogMessage {
    override fun message() = "Parsing duration: ${(endTime - startTime) / 1000.0} seconds"
}
