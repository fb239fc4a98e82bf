/*
 * Only the exact lowercase string "prebid" parses to PREBID; any other string gives null.
 */
package fi.selbenix.common

enum class StandaloneSDKIntegration {
    PREBID;

    companion object {
        fun parse(raw: String): StandaloneSDKIntegration? = when (raw) {
            "prebid" -> PREBID
            else -> null
        }
    }
}
