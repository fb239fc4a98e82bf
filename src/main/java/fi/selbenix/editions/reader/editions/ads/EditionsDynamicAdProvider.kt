package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight

/**
 * Takes the dynamic ads of an edition from the ad manager's flights for the edition's ad slot.
 */
class EditionsDynamicAdProvider(
    private val adManager: AdManager,
    private val adSlotName: String,
) : EditionsDynamicAdProviderInterface {
    override fun nextFlight(): SlotAdFlight? = adManager.nextFlightForSlot(adSlotName)
}
