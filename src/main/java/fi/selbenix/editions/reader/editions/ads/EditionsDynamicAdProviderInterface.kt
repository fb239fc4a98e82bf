package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.SlotAdFlight

/**
 * Gives the next ad to place between spreads, or null when there is none.
 */
interface EditionsDynamicAdProviderInterface {
    fun nextFlight(): SlotAdFlight?
}
