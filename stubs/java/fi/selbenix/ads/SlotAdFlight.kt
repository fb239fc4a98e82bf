// Stand-in for the ad service's slot-ad flight (one ad booked into an ad slot), which this build does not
// include. The stand-in AdManager never hands one out.
package fi.selbenix.ads

class SlotAdFlight private constructor() {
    /** Ends the flight; the reader finds this method by reflection. A stand-in flight holds nothing to end. */
    private fun invalidate() = Unit
}
