/*
 * Composes the edition reader screen: it keeps the reader model in saveable state, builds a pages
 * state from that model and the measured window size, and renders the pages on a black background
 * padded above the keyboard. Side-effect composables run beside the pages and collect orientation
 * changes, memory-trim signals, position and spread flows, and dynamic-ads model updates. They
 * turn these into EditionsReaderEvent callbacks, saved progress or model replacements. An ads
 * model update goes into the pages state first and then into the saveable model and the host
 * callback. Link taps go through the host's open-link delegate when one exists, and back presses
 * leave grid mode before exiting.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun EditionsReader(
    initialModel: EditionsReaderModel,
    progressStore: ReadingProgressStore,
    gateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Any>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onModelUpdated: (EditionsReaderModel) -> Unit,
    onExit: () -> Unit,
    dynamicAdsViewModelUpdaterFactory: @Composable (model: EditionsReaderModel) -> EditionsReaderDynamicAdsViewModelUpdater?,
) {
    val context = LocalView.current.context

    val configuration = LocalConfiguration.current
    val orientation = configuration.analyticsOrientation()

    // rememberSaveable means initialModel is only read on the first composition (or after
    // restoration fails); later changes to the initialModel argument are ignored, and only
    // ListenToDynamicAdsUpdates replaces the model.
    var model by rememberSaveable { mutableStateOf(initialModel) }
    // Starts at IntSize.Zero until the first layout pass; it is only overwritten with a non-empty
    // size from onGloballyPositioned below.
    var size by remember { mutableStateOf(IntSize.Zero) }

    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // The starting index comes from the progress store's saved content page index for this
    // edition, mapped to a pages index by contentIndexToIndex; UUID.fromString throws
    // IllegalArgumentException if the edition id is not in UUID form.
    val state = rememberPagesState(
        model = model,
        windowSize = size,
        index = model.contentIndexToIndex(progressStore.currentPageIndex(UUID.fromString(model.edition.id))),
    )

    /*
     * Sends DidStartFillingCrossword for pages reported to the analytics collector
     * that have a content index.
     */
    val analyticsCollector = AnalyticsCollector {
        // The page index is computed for every report, but an event is only sent when the position
        // also maps to a content index.
        val index = state.value.indexForPosition(Position(it.id))
        val contentIndex = state.value.contentIndexForPosition(Position(it.id))
        if (contentIndex != null) {
            onEvent(
                EditionsReaderEvent.DidStartFillingCrossword(
                    index,
                    contentIndex,
                    orientation,
                ),
            )
        }
    }
    // Called on every recomposition with the current model; a null result disables
    // ListenToDynamicAdsUpdates and hands a null updater to the spread collector.
    val dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdaterFactory(model)

    DetectOrientationChanges(
        configuration = configuration,
        onEvent = onEvent,
    )

    TrimMemory(
        onTrimMemoryFlow = onTrimMemoryFlow,
        state = state.value,
    )

    OpenInitialPageEvent(
        state = state.value,
        orientation = orientation,
        onEvent = onEvent,
    )

    // Assigning model here recomposes the reader, so rememberPagesState receives the updated model
    // along with the pages state that was already updated.
    ListenToDynamicAdsUpdates(
        updater = dynamicAdsViewModelUpdater,
        pagesState = state.value,
        onModelUpdated = { updatedModel ->
            model = updatedModel
            onModelUpdated(updatedModel)
        },
    )

    // In grid mode, back returns to the page at the current position instead of leaving the
    // reader; onExit only runs outside grid mode.
    BackHandler {
        state.value.run {
            if (mode == LayoutTransition.State.Grid) {
                goToPositionFromTapOnGrid(currentPosition)
            } else {
                onExit.invoke()
            }
        }
    }

    // Opens the URL through CommonIntentLauncher.openUrl and then reports DidOpenLink.
    fun openLinkInternally(link: EditionsLink) {
        CommonIntentLauncher.openUrl(link.url.toString(), context)
        sendDidOpenLink(onEvent, link)
    }

    fun onLinkTapped(link: EditionsLink) {
        val openLinkDelegate = getOpenLinkDelegate()
        // A null delegate (no EditionsHolder instance or no delegate set) falls through to the
        // null branch, which behaves like InAppBrowser. HandledByHost reports the link without
        // opening anything, and Ignore neither opens nor reports it.
        when (openLinkDelegate?.onOpenAdLink(link.url.toString())) {
            OpenLinkDelegate.Action.InAppBrowser -> {
                Log.debug { "Opening link in in-app browser: ${link.url}" }
                openLinkInternally(link)
            }
            OpenLinkDelegate.Action.ExternalBrowser -> {
                Log.debug { "Opening link in external browser: ${link.url}" }
                CommonIntentLauncher.openUrlInExternalBrowser(link.url.toString(), context)
                sendDidOpenLink(onEvent, link)
            }
            OpenLinkDelegate.Action.HandledByHost -> {
                Log.debug { "Letting host handle link: ${link.url}" }
                sendDidOpenLink(onEvent, link)
            }
            OpenLinkDelegate.Action.Ignore -> {
                Log.debug { "Link ignored by host: ${link.url}" }
                // Do nothing
            }
            null -> {
                openLinkInternally(link)
            }
        }
    }

    MaterialTheme {
        Box(modifier = Modifier.background(color = Color.Black, shape = RectangleShape).fillMaxSize()) {

            // Emits no UI; it only starts the position and spread collectors for the current pages
            // state.
            CaptureSwiperEvents(
                state = state.value,
                orientation = orientation,
                dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
                progressStore = progressStore,
                onEvent = onEvent,
                edition = model.edition,
                keyboardController = softwareKeyboardController,
            )
            // IME insets shrink this box while the keyboard is shown, which changes the measured
            // page size and goes through the size check below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.ime),
            ) {
                EditionsReaderPages(
                    model = model,
                    state = state.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { coordinate ->
                            // Only apply sizes that changed and are not empty.
                            val newSize = coordinate.size
                            // The check compares against the pages state's own swiperSize, so
                            // repeated layouts at the same size cause no work. Zero-width or
                            // zero-height passes, such as during intermediate layout, are skipped
                            // so the pages never get an empty size.
                            if (state.value.swiperSize != newSize &&
                                newSize.width > 0 && newSize.height > 0
                            ) {
                                // Both the remembered size, which feeds rememberPagesState, and
                                // the live pages state are updated so they stay in step.
                                size = newSize
                                state.value.updateSize(newSize)
                            }
                        },
                    gridButtonClicked = {
                        state.value.goToGrid()
                        onEvent.invoke(
                            EditionsReaderEvent.DidNavigateToGridView(
                                gesture = EditionsReaderGesture.Tap,
                                orientation = orientation,
                            ),
                        )
                        softwareKeyboardController?.hide()
                    },
                    analyticsCollector = analyticsCollector,
                    onLinkClicked = ::onLinkTapped,
                    edition = model.edition,
                    bookmarksGateway = gateway,
                    onEvent = onEvent,
                    onCloseClicked = onExit,
                )
            }
        }
    }
}

/**
 * When the collected flow emits, it re-reads the orientation from configuration and reports it as
 * DidRotateToOrientation.
 */
@Composable
fun DetectOrientationChanges(
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    CollectWithInitialSkip(
        flow = snapshotFlow { configuration.orientation },
    ) {
        val analyticsOrientation = configuration.analyticsOrientation()
        onEvent(EditionsReaderEvent.DidRotateToOrientation(orientation = analyticsOrientation))
    }
}

@Composable
internal fun CaptureSwiperEvents(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    progressStore: ReadingProgressStore,
    onEvent: (EditionsReaderEvent) -> Unit,
    edition: LegacyEdition,
    keyboardController: SoftwareKeyboardController?,
) {
    // Keyed on the flow object, so collection restarts only if the state exposes a different flow.
    // The collector keeps the orientation, callbacks and edition captured when the effect started.
    LaunchedEffect(state.currentPositionSharedFlow) {
        val positionCollector = CaptureSwiperEventsCollector(
            state = state,
            onEvent = onEvent,
            orientation = orientation,
            controller = keyboardController,
            progressStore = progressStore,
            edition = edition,
        )
        // distinctUntilChanged drops consecutive equal positions, so the collector sees each
        // position change once.
        state.currentPositionSharedFlow
            .distinctUntilChanged()
            .collect(positionCollector)
    }

    // The updater may be null; the spread collector is built with it as is, and repeated spread
    // indexes are dropped before collection.
    LaunchedEffect(state.currentSpreadIndexSharedFlow) {
        val spreadCollector = CaptureSwiperSpreadCollector(updater = dynamicAdsViewModelUpdater)
        state.currentSpreadIndexSharedFlow
            .distinctUntilChanged()
            .collect(spreadCollector)
    }
}

@Composable
internal fun OpenInitialPageEvent(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // Saved across recreation, so the initial DidNavigateToPage event fires once per saved screen
    // instance and not again after rotation.
    val firstRun = rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(firstRun.value) {
        // Setting firstRun to false changes the effect key and relaunches the effect; this guard
        // makes that second run return immediately.
        if (!firstRun.value) {
            return@LaunchedEffect
        }
        firstRun.value = false

        // Read when the effect runs, so the event reflects the starting page chosen from saved
        // progress.
        val currentPosition = state.currentPosition

        onEvent.invoke(
            EditionsReaderEvent.DidNavigateToPage(
                pageIndex = state.indexForPosition(currentPosition),
                contentPageIndex = state.contentIndexForPosition(currentPosition),
                gesture = state.latestGesture,
                orientation = orientation,
            ),
        )
    }
}

@Composable
internal fun TrimMemory(
    onTrimMemoryFlow: SharedFlow<Any>,
    state: EditionsReaderPagesState,
) {
    // The collector is built with the state passed in when the effect started; a new state object
    // alone does not restart collection.
    LaunchedEffect(onTrimMemoryFlow) {
        onTrimMemoryFlow.collect(
            collector = TrimMemoryCollector(state = state),
        )
    }
}

/**
 * Returns null when the EditionsHolder instance is absent, which makes link taps use the fallback
 * path.
 */
private fun getOpenLinkDelegate(): OpenLinkDelegate? {
    return EditionsHolder.getInstance()?.openLinkDelegate
}

@Composable
internal fun ListenToDynamicAdsUpdates(
    updater: EditionsReaderDynamicAdsViewModelUpdater?,
    pagesState: EditionsReaderPagesState,
    onModelUpdated: (EditionsReaderModel) -> Unit,
) {
    // With a null updater, no effect is launched and the model is never replaced.
    updater?.let {
        // Keyed on pagesState, so a new pages state cancels and restarts the collection. Repeated
        // equal models are filtered out.
        LaunchedEffect(pagesState) {
            updater.viewModelSharedFlow.distinctUntilChanged()
                .collect(object : FlowCollector<EditionsReaderModel> {
                    override suspend fun emit(value: EditionsReaderModel) {
                        // Update the pages state, then report the new model
                        pagesState.updateModel(value)
                        // Runs after updateModel, so the host and the saveable model only see a
                        // model the pages state already uses.
                        onModelUpdated(value)
                    }
                })
        }
    }
}

/**
 * Reports a DidOpenLink event; the link handling paths that open the link or leave it to the host
 * call this after acting.
 */
private fun sendDidOpenLink(
    onEvent: (EditionsReaderEvent) -> Unit,
    link: EditionsLink,
) {
    onEvent(
        EditionsReaderEvent.DidOpenLink(
            link = link,
        ),
    )
}
