/*
 * Checks how EditionsReaderDynamicAdsViewModelUpdater inserts ads from a provider that returns the
 * same flight each time. Each check reads the updater's latest model from the shared flow's replay
 * cache and reduces its spreads to "ad" or "page".
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.testModel
import fi.selbenix.editions.reader.editions.compose.testPage
import org.junit.Assert.assertEquals
import org.junit.Test

class DynamicAdsUpdaterTest {
    private val flight = SlotAdFlight("ad-1")
    private val provider = object : EditionsDynamicAdProviderInterface {
        override fun nextFlight() = flight
    }

    private fun kinds(model: EditionsReaderModel) = model.spreads.map { if (it is EditionsSpreadModel.Ad) "ad" else "page" }
    private fun EditionsReaderDynamicAdsViewModelUpdater.current() = viewModelSharedFlow.replayCache.last()

    @Test
    fun anAdPairSurroundsTheSpreadNavigatedToAndLandingOnOneDropsItsPartner() {
        val updater = EditionsReaderDynamicAdsViewModelUpdater(testModel(spreadCount = 3), dynamicAdProvider = provider)

        // Navigating to index 2 of five spreads inserts an ad on each side, at 2 and 4, which
        // shifts the target spread to 3.
        updater.handleNavigation(2)
        assertEquals(listOf("page", "page", "ad", "page", "ad", "page", "page"), kinds(updater.current()))

        // Index 4 is now the second ad; landing on it removes the first ad, which leaves six items
        // with the ad at 3.
        updater.handleNavigation(4)
        assertEquals(listOf("page", "page", "page", "ad", "page", "page"), kinds(updater.current()))
    }

    @Test
    fun noAdGoesAfterASpreadThatAsksForNone() {
        // The page for index 4 sets noAdsAfter; navigating to 2 then adds no ad on either side.
        val model = testModel(spreadCount = 3) { testPage(it).copy(noAdsAfter = it == 4) }
        val updater = EditionsReaderDynamicAdsViewModelUpdater(model, dynamicAdProvider = provider)

        updater.handleNavigation(2)

        assertEquals(List(5) { "page" }, kinds(updater.current()))
    }
}
