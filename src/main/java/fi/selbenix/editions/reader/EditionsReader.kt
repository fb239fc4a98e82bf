/*
 * Holds the process-wide editions reader, a companion-held singleton built on the main thread. It
 * owns the ad manager, a single-thread file-system executor, the tar key store and a loading
 * factory wrapping a download queue, and hands all of these to each LibraryIssue it creates or
 * loads. Presentation state lives in a map keyed by random UUIDs: callers insert an
 * IssuePresentationInfo, pass the returned identifier on, look it up later and delete it when
 * done. Each info exposes one lazily built analytics facade that adds an error-reporting
 * breadcrumb and then forwards the event to the client listeners registered on that info.
 */
package fi.selbenix.editions.reader

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.setUsesSlotAdsInternal
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.reader.AnalyticsListener.AnalyticsInfo
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.view.DisplayEnvironment
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycleListener
import fi.selbenix.editions.reader.util.DisplayResolution
import java.io.File
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class EditionsReader private constructor(
    adManager: AdManager,
    fileSystemExecutor: Executor,
    display: Display,
    context: Context,
    factory: UrlDownloadFactory,
    tarKeyStore: TarKeyStore,
) {

    /**
     * Results of loadLibraryIssue arrive through this interface on the main thread. On failure
     * only the issue id is passed, not the LibraryIssue.
     */
    interface LibraryIssueAdditionListener {
        fun onLoadedLibraryIssue(editionsReader: EditionsReader, issue: LibraryIssue, offlineDirectory: File)
        fun onFailedLoadingLibraryIssue(
            editionsReader: EditionsReader,
            issueId: String,
            offlineDirectory: File,
            exception: Exception
        )

    }

    /**
     * Ties an issue view model to its rendering listener, optional product tag and client
     * analytics listeners. The identifier stays null until insertNewPresentationInfo sets it.
     */
    class IssuePresentationInfo(
        val issue: IssueViewModel,
        val renderingLifecycleListener: IssueRenderingLifecycleListener,
    ) {
        var productTag: String? = null
        var identifier: String? = null
        private val mClientAnalyticsListeners = ArrayList<AnalyticsListener>()

        /**
         * The first read builds the facade and caches it in mAnalyticsListenerFacade, so every
         * later read returns the same object.
         */
        val analyticsListener: AnalyticsListener
            get() {
                return mAnalyticsListenerFacade ?: object : AnalyticsListener {

                    // Each handler ignores the incoming info and forwards mAnalyticsInfo instead,
                    // so clients always see this info's issue and product tag.
                    override fun onOpenedTOC(info: AnalyticsInfo, orientation: String) {
                        RichieErrorReporting.addBreadcrumb("Edition opened TOC, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onOpenedTOC(mAnalyticsInfo, orientation) }
                    }

                    override fun onClosedTOC(info: AnalyticsInfo, orientation: String) {
                        RichieErrorReporting.addBreadcrumb("Edition closed TOC, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onClosedTOC(mAnalyticsInfo, orientation) }
                    }

                    @Suppress("ParameterListIndentation")
                    override fun onDidStartFillingCrossword(
                        info: AnalyticsInfo,
                        index: Int,
                        crosswordIndex: Int,
                        pageTitle: String,
                        pageKicker: String,
                        pageAnalyticsId: String,
                        orientation: String,
                    ) {
                        RichieErrorReporting.addBreadcrumb("Edition started filling crossword $crosswordIndex, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onDidStartFillingCrossword(mAnalyticsInfo, index, crosswordIndex, pageTitle, pageKicker, pageAnalyticsId, orientation) }
                    }

                    // This event forwards without adding a breadcrumb, unlike the other handlers.
                    override fun onDidStartReading(info: AnalyticsInfo) {
                        mClientAnalyticsListeners.forEach { it.onDidStartReading(mAnalyticsInfo) }
                    }

                    override fun onIssueReadingActivityDestroy(info: AnalyticsInfo) {
                        RichieErrorReporting.addBreadcrumb("Edition destroyed reader, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onIssueReadingActivityDestroy(mAnalyticsInfo) }
                    }

                    override fun onLinkClicked(
                        info: AnalyticsInfo,
                        pageIndex: String,
                        url: String,
                    ) {
                        RichieErrorReporting.addBreadcrumb("Edition clicked link, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onLinkClicked(mAnalyticsInfo, pageIndex, url) }
                    }

                    @Suppress("ParameterListIndentation")
                    override fun onNavigatedToPage(
                        activity: Activity,
                        info: AnalyticsInfo,
                        index: Int,
                        pageNumber: Int,
                        pageCount: Int,
                        pageId: String,
                        pageTitle: String,
                        pageKicker: String,
                        pageAnalyticsId: String,
                        gesture: String,
                        orientation: String,
                    ) {
                        RichieErrorReporting.addBreadcrumb("Edition navigated to page $pageNumber, issue page count: $pageCount, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onNavigatedToPage(activity, mAnalyticsInfo, index, pageNumber, pageCount, pageId, pageTitle, pageKicker, pageAnalyticsId, gesture, orientation) }
                    }

                    override fun onNavigatedToThumbnailGrid(
                        info: AnalyticsInfo,
                        gesture: String,
                        orientation: String,
                    ) {
                        RichieErrorReporting.addBreadcrumb("Edition opened thumbnail grid, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach {
                            it.onNavigatedToThumbnailGrid(
                                mAnalyticsInfo,
                                gesture,
                                orientation
                            )
                        }
                    }

                    override fun onRotated(info: AnalyticsInfo, orientation: String) {
                        RichieErrorReporting.addBreadcrumb("Edition rotated, issue title: '${issue.title}', product tag: '$productTag'")
                        mClientAnalyticsListeners.forEach { it.onRotated(mAnalyticsInfo, orientation) }
                    }
                }.also { mAnalyticsListenerFacade = it }
            }

        /**
         * Each getter reads the issue or productTag at call time, so a product tag set after
         * creation still reaches listeners.
         */
        private val mAnalyticsInfo = object : AnalyticsListener.AnalyticsInfo {
            override fun getIssueID(): String? = issue.id
            override fun getIssueTitle(): String? = issue.title
            override fun getProductName(): String? = issue.productName
            override fun getProductTag(): String? = this@IssuePresentationInfo.productTag
        }
        /**
         * Starts as null and is set only by the analyticsListener getter.
         */
        private var mAnalyticsListenerFacade: AnalyticsListener? = null

        /**
         * If you add analytics listener, you need to be wary of how long the listener references need to live.
         * In particular, if not removed in a timely manner, having longer lifetime than the Activity that's
         * spawned the EditionsReader analytics listeners will lead in a leak, since EditionsReader holds
         * a reference to IssuePresentationInfo by default.
         */
        fun addAnalyticsListener(listener: AnalyticsListener) {
            // Duplicates are not checked, so adding the same listener twice delivers each event to
            // it twice.
            mClientAnalyticsListeners.add(listener)
        }

        /**
         * The cached facade is kept; it just has no listeners to forward to until new ones are
         * added.
         */
        fun removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear()
        }
    }

    /**
     * Filled by insertNewPresentationInfo and emptied one entry at a time by
     * deletePresentationInfo.
     */
    private val mIssuePresentationInfoMap = HashMap<String, IssuePresentationInfo>()

    val adManager: AdManager
    private val mFileSystemExecutor: Executor
    private val mTarKeyStore: TarKeyStore
    private val mFactory: Factory

    /**
     * Construction must run on the main thread and throws IllegalStateException if INTERNET or
     * ACCESS_NETWORK_STATE is not granted, before any state is set up.
     */
    init {
        println("Editions version 202511051")
        Assertions.assertMainThread()
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Editions Reader requires permission '${Manifest.permission.INTERNET}'.")
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Editions Reader requires permission '${Manifest.permission.ACCESS_NETWORK_STATE}'.")
        }

        // The screen sizes in both orientations are passed to Issue.configure, a shared setting
        // used for all issues.
        val displayResolution = DisplayResolution(display, context)
        Issue.configure(
            DisplayEnvironment(
                displayResolution.portraitScreenWidth,
                displayResolution.portraitScreenHeight,
                displayResolution.landscapeScreenWidth,
                displayResolution.landscapeScreenHeight,
            )
        )

        this.adManager = adManager
        adManager.setUsesSlotAdsInternal()
        mFileSystemExecutor = fileSystemExecutor

        val downloadQueue = URLDownloadQueue(
            "fi.selbenix.editions.downloadQueue",
            context,
            factory,
        )
        // The factory uses the same executor and tar key store that are later handed to each
        // LibraryIssue.
        mFactory = Factory(
            adManager,
            downloadQueue,
            fileSystemExecutor,
            tarKeyStore,
        )
        mTarKeyStore = tarKeyStore
    }

    companion object {
        const val ANALYTICS_PRODUCT_TAG = "ProductTag"
        const val EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier"

        const val KEY_LAST_PAGE_INDEX = "lastPageIndex."
        const val KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor"
        const val ACTION_CLOSE_EDITION = "close_edition"
        const val EXTRA_UUIDS_TO_CLOSE = "uuids_to_close"

        private var instance: EditionsReader? = null
        private var mKeyValueStore: KeyValueStore? = null

        /**
         * Only the first call builds the reader. Later calls add a breadcrumb and ignore their
         * arguments until invalidateInstance clears the instance.
         */
        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            if (instance != null) {
                RichieErrorReporting.addBreadcrumb("Editions Reader instance already configured")
            } else {
                // This one thread serves both the factory and every issue's file work, so those
                // tasks run one at a time.
                val fileSystemExecutor = Executors.newSingleThreadExecutor()
                val factory = AdsPrivateApi.getAppdataNetworking(adManager)
                val tarKeyStore = TarKeyStore(context)
                instance = EditionsReader(
                    adManager,
                    fileSystemExecutor,
                    display,
                    context,
                    factory,
                    tarKeyStore,
                )
            }
        }

        /**
         * Synchronized, so concurrent first calls share one store. The backing file sits in the
         * cache directory, which Android may clear.
         */
        @JvmStatic
        @Synchronized
        fun getGlobalKeyValueStore(context: Context): KeyValueStore {
            val ret = mKeyValueStore ?: KeyValueStore(
                getGlobalParametersStoreFile(context),
                Executors.newSingleThreadExecutor(),
                NormalClock(),
            )
            mKeyValueStore = ret
            return ret
        }

        private fun getGlobalParametersStoreFile(context: Context): File {
            return File(context.cacheDir, "maggio-globalparameters.json")
        }

        @JvmStatic
        fun isInstanceConfigured(): Boolean = instance != null

        /**
         * Throws IllegalStateException until configureInstance has run, and again after
         * invalidateInstance.
         */
        @JvmStatic
        @Suppress("unused")
        fun getInstance(): EditionsReader {
            val instance = instance
            if (instance != null) {
                return instance
            } else {
                throw IllegalStateException("Instance not configured")
            }
        }

        /**
         * Only drops the reference. The next configureInstance builds a fresh reader with a new
         * executor, factory and key store.
         */
        @JvmStatic
        @Suppress("unused")
        fun invalidateInstance() {
            this.instance = null
        }
    }

    /**
     * Each new LibraryIssue receives whatever this property refers to at its creation. Reassigning
     * the property later does not reach issues that already exist.
     */
    var editionsReaderConfiguration: EditionsReaderConfiguration =
        EditionsReaderConfiguration(
            CrosswordsConfig(
                false,
                null
            ),
            false
        )

    @Suppress("unused")
    var bookmarksGateway: BookmarksGateway? = null

    /**
     * An empty id throws IllegalArgumentException. Each issue gets its own rendering lifecycle
     * from the id.
     */
    fun createLibraryIssue(issueId: String, offlineDirectory: File): LibraryIssue {
        require(issueId.isNotEmpty()) { "IssueID must not be null or empty" }

        val renderingLifecycle =
            IssueRenderingLifecycle.create(issueId)
        return LibraryIssue(
            issueId,
            offlineDirectory,
            adManager,
            mFactory,
            mFileSystemExecutor,
            renderingLifecycle,
            editionsReaderConfiguration,
            mTarKeyStore
        )
    }

    /**
     * The base path is read before invalidate and the directory is deleted last. A null path just
     * skips the deletion.
     */
    @Suppress("unused")
    fun deleteLibraryIssue(issue: LibraryIssue) {
        issue.willBeDeleted()
        val dir = issue.basePath
        issue.invalidate()
        if (dir != null) {
            Helpers.deleteDirectory(dir)
        }
    }

    /**
     * An unknown identifier is a no-op. A found entry is removed and its client listeners are
     * cleared, so the map no longer keeps them reachable.
     */
    fun deletePresentationInfo(identifier: String) {
        val presentationInfo = mIssuePresentationInfoMap.remove(identifier)
        presentationInfo?.removeAnalyticsListeners()
    }

    /**
     * A missing entry is logged as an error and returned as null, never thrown.
     */
    fun getPresentationInfo(identifier: String): IssuePresentationInfo? {
        val presentationInfo = mIssuePresentationInfoMap[identifier]
        if (presentationInfo == null) {
            Log.error("No IssuePresentationInfo for identifier '$identifier'.")
        }
        return presentationInfo
    }

    /**
     * The check rejects an info that already carries an identifier, so one info cannot sit under
     * two keys. The new UUID is stored on the info and used as the map key.
     */
    fun insertNewPresentationInfo(
        presentationInfo: IssuePresentationInfo,
    ): String {
        require(presentationInfo.identifier == null) { "Presentation info already has identifier" }
        val identifier = UUID.randomUUID().toString()
        presentationInfo.identifier = identifier
        mIssuePresentationInfoMap[identifier] = presentationInfo
        return identifier
    }

    /**
     * Building the issue and loading its metadata run on the file-system executor. loadMetadata
     * returns an exception instead of throwing, and the outcome is posted to the main looper.
     */
    @Suppress("unused")
    fun loadLibraryIssue(issueId: String, offlineDirectory: File, completionListener: LibraryIssueAdditionListener) {
        // The configuration is read on the executor thread when the task runs, not when this
        // method is called.
        mFileSystemExecutor.execute {
            val renderingLifecycle =
                IssueRenderingLifecycle.create(issueId)
            val issue = LibraryIssue(
                issueId,
                offlineDirectory,
                adManager,
                mFactory,
                mFileSystemExecutor,
                renderingLifecycle,
                editionsReaderConfiguration,
                mTarKeyStore
            )
            val loadException = issue.loadMetadata()
            Handler(Looper.getMainLooper()).post {
                Assertions.assertMainThread()
                if (loadException == null) {
                    completionListener.onLoadedLibraryIssue(this, issue, offlineDirectory)
                } else {
                    // A failed issue is cancelled, marked for deletion and invalidated before the
                    // listener hears of it. Its offline directory is left on disk, unlike in
                    // deleteLibraryIssue.
                    issue.cancel()
                    issue.willBeDeleted()
                    issue.invalidate()
                    completionListener.onFailedLoadingLibraryIssue(
                        this,
                        issueId,
                        offlineDirectory,
                        loadException
                    )
                }
            }
        }
    }
}
