/*
 * Inserts a pair of dynamic ad spreads around the page the user navigates to, then removes or
 * moves them as navigation continues. handleNavigation is the only entry point. With no pair
 * inserted, it tries to insert one. Landing on an unseen ad drops its partner and marks the ad
 * seen. Landing on a page next to neither spread of the seen pair removes that pair and clears the
 * state. Landing on a page while an unseen pair exists moves the pair around that page. Each
 * change publishes originalViewModel copied with a new spread list, and DynamicAdsState is mutated
 * in place.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    currentViewModel: EditionsReaderModel = originalViewModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
    private val state: DynamicAdsState = DynamicAdsState(),
) {
    /**
     * Holds the model currently shown and starts at currentViewModel; every change replaces it
     * with a copy of originalViewModel that carries the rebuilt spread list.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(currentViewModel)
    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow.asSharedFlow()

    /// opportunity to inject a new contiguous ad pair right here.
    private fun opportunityToInsertAd(index: Int) {
        // The index is applied to originalViewModel.spreads here, not to the displayed list.
        if (originalViewModel.spreads[index].noAdsAfter) {
            return // we need to honor this request and not insert an ad here
        }

        // If the provider has no flight, nothing is inserted and the state stays unchanged.
        val flight = dynamicAdProvider.nextFlight() ?: return // nothing to insert, abort

        val mutSpreads = originalViewModel.spreads.toMutableList()

        val leftAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))
        val rightAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))

        // The pair brackets the page at index: with spreads [A,B,C,D] and index 2, the left ad
        // goes in at 2, giving [A,B,L,C,D], and the right ad at 4, giving [A,B,L,C,R,D]. At index
        // 0 only the right ad is added. At the last index only the left ad is added.
        var positionAfterInsertion = index
        if (index > 0) {
            mutSpreads.add(index, leftAd)
            positionAfterInsertion++
        }
        positionAfterInsertion++
        if (positionAfterInsertion < mutSpreads.size) {
            mutSpreads.add(positionAfterInsertion, rightAd)
        }

        // The pair is recorded even when an edge skipped one or both of its spreads.
        state.insertedAds.add(InsertedAd(leftAd, rightAd))

        viewModelMutableStateFlow.value = originalViewModel.copy(spreads = mutSpreads)
    }

    /**
     * Reads the displayed list and returns null at the first position.
     */
    private fun spreadToTheLeft(fromIndex: Int): EditionsSpreadModel? {
        return if (fromIndex > 0) {
            viewModelMutableStateFlow.value.spreads[fromIndex - 1]
        } else {
            null
        }
    }

    /**
     * Reads the displayed list and returns null at the last position.
     */
    private fun spreadToTheRight(fromIndex: Int): EditionsSpreadModel? {
        return if (fromIndex < viewModelMutableStateFlow.value.spreads.size - 1) {
            viewModelMutableStateFlow.value.spreads[fromIndex + 1]
        } else {
            null
        }
    }

    /**
     * True when either neighbour is one of the pair's two spreads.
     */
    private fun adIsContiguous(ad: InsertedAd, left: EditionsSpreadModel?, right: EditionsSpreadModel?): Boolean {
        return if (left != null && ad.spreadIds.contains(left.id)) {
            true
        } else if (right != null && ad.spreadIds.contains(right.id)) {
            true
        } else {
            false
        }
    }

    private fun adSpreadHasBeenSeen(spread: EditionsSpreadModel): Boolean {
        if (state.adsSawByTheUser.isEmpty()) {
            return false
        }
        for (ad in state.adsSawByTheUser) {
            if (ad.spreadIds.contains(spread.id)) {
                return true
            }
        }
        return false
    }

    /**
     * Here index addresses the displayed list, which may already contain ad spreads.
     */
    fun handleNavigation(index: Int) {
        if (state.insertedAds.isEmpty()) {
            opportunityToInsertAd(index)
        } else {
            val mutSpreads = viewModelMutableStateFlow.value.spreads.toMutableList()
            val navigatedToSpread = mutSpreads[index]
            if (navigatedToSpread.isAd() && !adSpreadHasBeenSeen(navigatedToSpread)) {
                // If no inserted pair contains this spread, nothing changes.
                val correspondingAd = state.insertedAds.firstOrNull { it.spreadIds.contains(navigatedToSpread.id) } ?: return
                val adContiguousSpread = correspondingAd.other(navigatedToSpread)
                // Removes the partner spread so that only the ad landed on stays in the list.
                mutSpreads.removeAll { it.id == adContiguousSpread.id }
                state.adsSawByTheUser.add(correspondingAd)
                viewModelMutableStateFlow.value = originalViewModel.copy(spreads = mutSpreads)
            } else if (!navigatedToSpread.isAd() && state.adsSawByTheUser.isNotEmpty()) {
                val adSeenByUser = state.adsSawByTheUser.first()
                val contiguous = adIsContiguous(adSeenByUser, spreadToTheLeft(index), spreadToTheRight(index))
                if (!contiguous) {
                    mutSpreads.removeAll { adSeenByUser.spreadIds.contains(it.id) }
                    state.adsSawByTheUser.clear()
                    state.insertedAds.clear()
                    viewModelMutableStateFlow.value = originalViewModel.copy(spreads = mutSpreads)
                }
            } else if (!navigatedToSpread.isAd() && state.insertedAds.isNotEmpty()) {
                var fixedIndexAfterRemovingAd = index
                mutSpreads.forEachIndexed { i, spread ->
                    val isAd = state.insertedAds.first().spreadIds.contains(spread.id)
                    if (isAd && i < index) {
                        fixedIndexAfterRemovingAd--
                    }
                }
                mutSpreads.removeAll { state.insertedAds.first().spreadIds.contains(it.id) }

                if (fixedIndexAfterRemovingAd > 0) {
                    mutSpreads.add(fixedIndexAfterRemovingAd, state.insertedAds.first().leftAd)
                    fixedIndexAfterRemovingAd++
                }
                fixedIndexAfterRemovingAd++
                if (fixedIndexAfterRemovingAd < mutSpreads.size - 1) {
                    mutSpreads.add(fixedIndexAfterRemovingAd, state.insertedAds.first().rightAd)
                }

                viewModelMutableStateFlow.value = originalViewModel.copy(spreads = mutSpreads)
            }
        }
    }
}
