package fi.selbenix.editions.reader.editions.compose

import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tells the dynamic ads updater, when there is one, about each spread the reader lands on.
 */
internal class CaptureSwiperSpreadCollector(
    private val updater: EditionsReaderDynamicAdsViewModelUpdater?
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        updater?.handleNavigation(value)
    }
}
