/*
 * Builds and runs one reader session for a presentation that has already been registered with the
 * shared EditionsReader. The constructor looks up the presentation info, which fails with an
 * exception if it is missing, turns it into the starting reader model and tells the rendering
 * listener that the issue has begun. Reader() hosts the Compose UI and keeps the most recent model
 * it reports. The host then calls didBeginReading and didEndReading for analytics, and onDestroy
 * ends rendering and invalidates the static ad flights in that latest model.
 */
package fi.selbenix.editions.reader.editions

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fi.selbenix.ads.AdManager
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.ads.rememberDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderAnalytics
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycleListener
import kotlinx.coroutines.flow.MutableSharedFlow

class EditionsReaderController(
    private val activity: Activity,
    private val config: EditionsReaderConfiguration = getConfiguration(),
    private val presentationId: String,
) {
    private val bookmarksGateway = getBookmarksGateway()
    /**
     * Property initializers run in declaration order, so presentationInfo must stay above every
     * field that reads it or it would still be null there.
     */
    private val progressStore = ReadingProgressStore(activity)
    /**
     * Public so the host can emit trim-memory levels for the reader. With default settings it
     * keeps no replay, so levels emitted while nothing is collecting are lost.
     */
    val onTrimMemoryFlow = MutableSharedFlow<Int>()
    private val presentationInfo: EditionsReader.IssuePresentationInfo =
        EditionsReader.getInstance().getPresentationInfo(presentationId)
            ?: throw Exception("Presentation info not found")
    private val renderingLifecycleListener: IssueRenderingLifecycleListener =
        presentationInfo.renderingLifecycleListener
    private var initialReaderViewModel = presentationInfoToEditionsReaderModel(
        presentationInfo,
        EditionsReader.getInstance().adManager,
    )
    /**
     * Starts as the initial model and is replaced through onModelUpdated, so onDestroy invalidates
     * whatever model the UI last reported.
     */
    private var readerViewModel = initialReaderViewModel
    private val analytics = EditionsReaderAnalytics(
        activity = activity,
        edition = initialReaderViewModel.edition,
        analyticsListener = presentationInfo.analyticsListener,
    )

    init {
        renderingLifecycleListener.issueRenderingContextDidBeginForIssue(presentationInfo.issue.id)
    }

    @Composable
    fun Reader() {
        fi.selbenix.editions.reader.editions.compose.EditionsReader(
            initialModel = initialReaderViewModel,
            progressStore = progressStore,
            gateway = bookmarksGateway,
            onTrimMemoryFlow = onTrimMemoryFlow,
            onEvent = remember(this) { { analytics.handleEvent(it) } },
            onModelUpdated = remember(this) { { readerViewModel = it } },
            onExit = remember(this) { { activity.finish() } },
            dynamicAdsViewModelUpdaterFactory = { dynamicAdsViewModelUpdater(initialReaderViewModel, it) },
        )
    }

    @Composable
    private fun dynamicAdsViewModelUpdater(
        initialViewModel: EditionsReaderModel,
        viewModel: EditionsReaderModel,
    ): EditionsReaderDynamicAdsViewModelUpdater? {
        return when {
            // Dynamic ads run only when the configuration enables them and the edition has an ad
            // slot name. Otherwise the reader gets null and has no updater.
            config.useDynamicAds && initialViewModel.edition.adSlotName != null -> {
                // Update Ads
                val adManager: AdManager = EditionsReader.getInstance().adManager
                rememberDynamicAdsViewModelUpdater(
                    initialViewModel,
                    viewModel,
                    EditionsDynamicAdProvider(adManager, initialViewModel.edition.adSlotName),
                )
            }

            else -> null
        }
    }

    fun didBeginReading() {
        analytics.didBeginReading()
    }

    fun didEndReading() {
        // The close event goes out while the presentation info still holds its listeners; the info
        // is removed after it, so a new controller for this presentationId would throw.
        analytics.didEndReading()
        EditionsReader.getInstance().deletePresentationInfo(presentationId)
    }

    fun onDestroy() {
        renderingLifecycleListener.issueRenderingContextDidEndForIssue(presentationInfo.issue.id)
        // Called after the rendering context ends; it releases the ad flights held by the latest
        // model, not the initial one.
        readerViewModel.invalidate()
    }
}
