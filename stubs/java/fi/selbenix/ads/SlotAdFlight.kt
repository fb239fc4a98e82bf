// Stand-in for the ad service's slot-ad flight (one ad booked into an ad slot), which this build does not
// include: it holds the booked ad's identifier.
package fi.selbenix.ads

class SlotAdFlight internal constructor(val adIdentifier: String) {
    private var ended = false

    /** Ends the flight; the reader finds this method by reflection. */
    private fun invalidate() {
        ended = true
    }

    override fun toString() = "SlotAdFlight($adIdentifier${if (ended) ", ended" else ""})"
}
