// Part of the stand-in for the ad service's client (see ../AdManager.kt).
package fi.selbenix.ads.interfaces

import fi.selbenix.ads.SlotAdFlight

interface SlotAds {
    /** The next ad booked into the slot, or null when there is none. */
    fun nextFlightForSlot(slotName: String): SlotAdFlight?
}
