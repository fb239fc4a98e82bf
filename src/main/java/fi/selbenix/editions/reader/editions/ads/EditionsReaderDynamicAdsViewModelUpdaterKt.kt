/*
 * Builds an updater whose DynamicAdsState is held by rememberSaveable. Inserted and seen pairs
 * therefore survive recomposition and saved-state restore through their Parcelable form. A new
 * updater, with its flow reset to currentViewModel, is created on each call but shares that state
 * object.
 */
package fi.selbenix.editions.reader.editions.ads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import fi.selbenix.editions.reader.editions.EditionsReaderModel

@Composable
fun rememberDynamicAdsViewModelUpdater(
    originalViewModel: EditionsReaderModel,
    currentViewModel: EditionsReaderModel,
    dynamicAdProvider: EditionsDynamicAdProviderInterface,
): EditionsReaderDynamicAdsViewModelUpdater {
    var state by rememberSaveable { mutableStateOf(DynamicAdsState()) }
    return EditionsReaderDynamicAdsViewModelUpdater(
        originalViewModel,
        currentViewModel,
        dynamicAdProvider,
        state,
    )
}
