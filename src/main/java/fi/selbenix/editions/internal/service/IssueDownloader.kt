package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.RemoteCatalogEntry
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.LibraryIssue
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.model.view.SlotAdProcessor
import fi.selbenix.editions.reader.util.ZoomFactor
import java.io.File
import java.util.UUID

/**
 * Downloads the issues of the catalog into the app's storage, processes them with the reader and
 * hands them to the reader for presentation. Each issue has its own directory named by its guid.
 * All calls are made on the main thread, and listeners are told there.
 */
object IssueDownloader {

    /** The app's settings that the downloads use, read when they are needed. */
    interface ConfigProvider {
        /** The IV, in hex, of issue archives whose issue list entry gives none. */
        fun dataEncryptionIv(): String?

        /** The key, in hex, of issue archives whose issue list entry gives none. */
        fun dataEncryptionKey(): String?
        fun isPreview(): Boolean
        fun issueMaxZoomFactor(): Float
        fun isDebug(): Boolean
    }

    /** Makes sure the reader instance is configured before it is used. */
    interface MaggioConfigurator {
        fun ensureMaggio()
    }

    /** Told of each issue download, e.g. for analytics. */
    interface EventListener {
        fun onIssueDownloadStarted(entry: CatalogEntry)
        fun onIssueDownloadFinished(entry: CatalogEntry)
        fun onIssueDownloadFailed(entry: CatalogEntry, error: Exception)
    }

    /** Told of errors that the user should hear of. */
    interface ErrorHandler {
        fun onIssueDownloadError(entry: CatalogEntry, error: Exception)
    }

    interface PresentationListener {
        /** The identifier is the reader's presentation info of the issue. */
        fun onIssuePreparedForPresentation(entry: CatalogEntry, presentationIdentifier: String)
        fun onIssuePreparationFailed(entry: CatalogEntry, error: Exception)
    }

    private lateinit var context: Context
    private lateinit var storageLocation: StorageOption
    private lateinit var issueCatalog: IssueCatalog
    private lateinit var configProvider: ConfigProvider
    private lateinit var eventListener: EventListener
    private lateinit var errorHandler: ErrorHandler
    private lateinit var maggioConfigurator: MaggioConfigurator
    private val downloads = HashMap<String, LibraryIssue>()

    @JvmStatic
    fun configure(
        context: Context,
        storageLocation: StorageOption,
        issueCatalog: IssueCatalog,
        configProvider: ConfigProvider,
        eventListener: EventListener,
        errorHandler: ErrorHandler,
        maggioConfigurator: MaggioConfigurator,
    ) {
        this.context = context.applicationContext ?: context
        this.storageLocation = storageLocation
        this.issueCatalog = issueCatalog
        this.configProvider = configProvider
        this.eventListener = eventListener
        this.errorHandler = errorHandler
        this.maggioConfigurator = maggioConfigurator
    }

    private fun issuesDir(context: Context): File {
        val base = if (storageLocation == StorageOption.EXTERNAL) context.getExternalFilesDir(null) ?: context.filesDir else context.filesDir
        return File(base, "editions-issues")
    }

    fun issueDirectory(guid: String): File = File(issuesDir(context), guid)

    /** The processed issue JSON of the issue; it exists once the issue is downloaded. */
    fun processedIssueFile(guid: String?): File? {
        if (guid == null || !::context.isInitialized) {
            return null
        }
        return File(issueDirectory(guid), LibraryIssue.ISSUE_JSON)
    }

    /**
     * Downloads and processes the issue unless it is already on the device or on its way. A cut
     * download resumes from the part that is on disk.
     */
    fun downloadIssue(entry: CatalogEntry) {
        if (entry.isOnDisk) {
            return
        }
        val remoteIssue = (entry as? RemoteCatalogEntry)?.remoteIssue
        val variant = remoteIssue?.variant
        val metadataUrl = variant?.metadataUrl?.let { URLDownload.getUrlFromString(it) }
        val archiveUrl = variant?.archiveUrl?.let { URLDownload.getUrlFromString(it) }
        if (metadataUrl == null || archiveUrl == null) {
            val error = IllegalArgumentException("Issue '${entry.guid}' has no download URLs")
            errorHandler.onIssueDownloadError(entry, error)
            return
        }
        if (downloads.containsKey(entry.guid)) {
            return
        }

        maggioConfigurator.ensureMaggio()
        val libraryIssue = EditionsReader.getInstance().createLibraryIssue(entry.guid, issueDirectory(entry.guid))
        downloads[entry.guid] = libraryIssue
        eventListener.onIssueDownloadStarted(entry)
        libraryIssue.download(
            metadataUrl,
            variant.metadataSize,
            archiveUrl,
            variant.archiveSize,
            variant.key ?: configProvider.dataEncryptionKey(),
            variant.iv ?: configProvider.dataEncryptionIv(),
            object : LibraryIssue.DownloadListener {
                override fun onLibraryIssueReady(issue: LibraryIssue) {
                    downloads.remove(entry.guid)
                    eventListener.onIssueDownloadFinished(entry)
                    issueCatalog.notifyUpdated()
                }

                override fun onLibraryIssueFailed(issue: LibraryIssue, exception: Exception) {
                    Log.error("Issue '${entry.guid}' download failed", exception)
                    downloads.remove(entry.guid)
                    issue.cancel()
                    eventListener.onIssueDownloadFailed(entry, exception)
                    errorHandler.onIssueDownloadError(entry, exception)
                }
            },
        )
    }

    /**
     * Loads a downloaded issue into the reader and registers its presentation info; the reader
     * screen opens it by the identifier given to the listener.
     */
    fun prepareIssueForPresentation(entry: CatalogEntry, listener: PresentationListener) {
        maggioConfigurator.ensureMaggio()
        val reader = EditionsReader.getInstance()
        reader.loadLibraryIssue(entry.guid, issueDirectory(entry.guid), object : EditionsReader.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(editionsReader: EditionsReader, issue: LibraryIssue, offlineDirectory: File) {
                val loadedIssue = issue.issue!!
                val maxZoomFactor = configProvider.issueMaxZoomFactor()
                if (maxZoomFactor > 0f) {
                    loadedIssue.maximumZoomFactor = maxZoomFactor
                    ZoomFactor.setZoomFactor(context, maxZoomFactor)
                }
                val issueViewModel = IssueViewModel(loadedIssue)
                val presentationInfo = EditionsReader.IssuePresentationInfo(issueViewModel, issue.renderingLifecycle)
                presentationInfo.productTag = entry.productTag
                val insert = object : SlotAdProcessor.CompletionListener {
                    override fun onComplete() {
                        listener.onIssuePreparedForPresentation(entry, editionsReader.insertNewPresentationInfo(presentationInfo))
                    }
                }
                // Slot ads are placed between the spreads before the reader opens, unless the
                // reader places its ads itself as the pages are read.
                if (editionsReader.editionsReaderConfiguration.useDynamicAds) {
                    insert.onComplete()
                } else {
                    SlotAdProcessor.processAdSlot(editionsReader.adManager, issueViewModel, insert)
                }
            }

            override fun onFailedLoadingLibraryIssue(editionsReader: EditionsReader, issueId: String, offlineDirectory: File, exception: Exception) {
                errorHandler.onIssueDownloadError(entry, exception)
                listener.onIssuePreparationFailed(entry, exception)
            }
        })
    }

    /** Stops the issue's download, if any, and deletes its files through the reader. */
    fun deleteIssue(uuid: UUID) {
        val guid = issueCatalog.issueWithUuid(uuid)?.guid ?: uuid.toString()
        maggioConfigurator.ensureMaggio()
        val reader = EditionsReader.getInstance()
        reader.deleteLibraryIssue(downloads.remove(guid) ?: reader.createLibraryIssue(guid, issueDirectory(guid)))
        issueCatalog.notifyUpdated()
    }

    /**
     * Removes what is left of the issue's download directory and the ads stored for it, then runs
     * the completion, if given.
     */
    fun cleanIssueDownloadDir(context: Context, guid: String, adManager: AdManager, completion: Runnable?) {
        val issueDir = File(issuesDir(context), guid)
        adManager.deleteContainer(File(issueDir, LibraryIssue.ADS_DIR))
        Helpers.deleteDirectory(issueDir)
        completion?.run()
    }
}
