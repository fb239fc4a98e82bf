package fi.selbenix.editions.reader

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.loading.IssueDownload
import fi.selbenix.editions.reader.loading.TarIndex
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * An issue in the library, kept in its own offline directory: the issue JSON from the server
 * (partial-issue.json), the archive (issue.tar), the processed issue JSON (issue.json) and the
 * ads of its ad pages (ads/). download() fetches and processes it; loadMetadata() reads a
 * processed one back.
 */
class LibraryIssue(
    val issueId: String,
    offlineDirectory: File,
    adManager: AdManager,
    private val factory: Factory,
    private val fileSystemExecutor: Executor,
    val renderingLifecycle: IssueRenderingLifecycle,
    configuration: EditionsReaderConfiguration,
    private val tarKeyStore: TarKeyStore,
) {
    /**
     * Told on the main thread.
     */
    interface DownloadListener {
        fun onLibraryIssueReady(issue: LibraryIssue)
        fun onLibraryIssueFailed(issue: LibraryIssue, exception: Exception)
    }

    /** Null once the issue is invalidated. */
    var basePath: File? = offlineDirectory
        private set

    /** Set by loadMetadata() or a finished download. */
    var issue: Issue? = null
        private set

    private var mDownload: IssueDownload? = null
    private var mProcessing: Factory.Cancellable? = null
    private var mCancelled = false

    private fun file(name: String): File? = basePath?.let { File(it, name) }

    /**
     * Reads the processed issue and opens its archive. Runs on the file-system executor; gives
     * the exception instead of throwing it, null when the issue is ready.
     */
    fun loadMetadata(): Exception? {
        val dir = basePath ?: return IllegalStateException("Library issue '$issueId' is invalidated")
        return try {
            val loaded = Issue.loadIssue(File(dir, ISSUE_JSON))
            if (!loaded.isMandatoryPagesProcessed) {
                throw IllegalStateException("Issue '$issueId' has not been processed")
            }
            val tarIndex = TarIndex.create(File(dir, ISSUE_TAR), tarKeyStore.getKey(issueId), tarKeyStore.getIv(issueId))
            loaded.issueFileSource = IssueFileSource(dir, tarIndex)
            loaded.adsContainerPath = File(dir, ADS_DIR)
            issue = loaded
            null
        } catch (e: Exception) {
            Log.error("Could not load library issue '$issueId'", e)
            e
        }
    }

    /**
     * Downloads the issue JSON and the archive (each resumes a file left by an earlier try), then
     * processes them, keeping the archive's key and IV for later reading. Must be called on the
     * main thread.
     */
    fun download(
        metadataUrl: URL,
        metadataSize: Long,
        archiveUrl: URL,
        archiveSize: Long,
        keyHex: String?,
        ivHex: String?,
        listener: DownloadListener,
    ) {
        val dir = basePath ?: throw IllegalStateException("Library issue '$issueId' is invalidated")
        dir.mkdirs()
        File(dir, ADS_DIR).mkdirs()
        tarKeyStore.setKeys(issueId, keyHex, ivHex)

        downloadFile(metadataUrl, File(dir, PARTIAL_ISSUE_JSON), metadataSize, listener) {
            downloadFile(archiveUrl, File(dir, ISSUE_TAR), archiveSize, listener) {
                process(dir, listener)
            }
        }
    }

    private fun downloadFile(
        url: URL,
        destination: File,
        requiredLength: Long,
        listener: DownloadListener,
        onSuccess: () -> Unit,
    ) {
        if (mCancelled) {
            return
        }
        val download = factory.createIssueDownload(url, destination, if (requiredLength > 0) requiredLength else -1L)
        mDownload = download
        download.setListener(object : IssueDownload.Listener() {
            override fun issueDownloadDidProcessExistingFile(download: IssueDownload) {
                if (!mCancelled) {
                    download.continueDownload()
                }
            }

            override fun issueDownloadDidFailWithError(download: IssueDownload, error: Exception) {
                if (!mCancelled) {
                    listener.onLibraryIssueFailed(this@LibraryIssue, error)
                }
            }

            override fun issueDownloadDidSucceed(download: IssueDownload) {
                if (!mCancelled) {
                    onSuccess()
                }
            }
        })
        // An existing file is checked first, so a complete one is not fetched again and a part
        // of one is resumed.
        if (!download.startProcessingExistingFile()) {
            download.startDownload()
        }
    }

    private fun process(dir: File, listener: DownloadListener) {
        mDownload = null
        mProcessing = factory.processIssue(
            issueId,
            File(dir, PARTIAL_ISSUE_JSON),
            dir,
            File(dir, ADS_DIR),
            File(dir, ISSUE_TAR),
            object : Factory.ProcessingListener {
                override fun onIssueProcessed(issue: Issue, issueJsonData: ByteArray) {
                    mProcessing = null
                    // The processed JSON is written on the file-system executor; the issue counts
                    // as ready once it is on disk.
                    fileSystemExecutor.execute {
                        val exception = try {
                            File(dir, ISSUE_JSON).writeBytes(issueJsonData)
                            null
                        } catch (e: Exception) {
                            e
                        }
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            if (mCancelled) {
                                return@post
                            }
                            if (exception == null) {
                                this@LibraryIssue.issue = issue
                                listener.onLibraryIssueReady(this@LibraryIssue)
                            } else {
                                listener.onLibraryIssueFailed(this@LibraryIssue, exception)
                            }
                        }
                    }
                }

                override fun onIssueProcessingFailed(e: Exception) {
                    mProcessing = null
                    if (!mCancelled) {
                        listener.onLibraryIssueFailed(this@LibraryIssue, e)
                    }
                }

                override fun onIssueProcessingProgress(progress: Float) {}
            },
        )
    }

    fun cancel() {
        mCancelled = true
        mDownload?.cancel()
        mDownload = null
        mProcessing?.cancel()
        mProcessing = null
    }

    /**
     * The issue's files are about to go: its work stops and its archive key is forgotten.
     */
    fun willBeDeleted() {
        cancel()
        tarKeyStore.remove(issueId)
    }

    fun invalidate() {
        issue = null
        basePath = null
    }

    companion object {
        const val PARTIAL_ISSUE_JSON = "partial-issue.json"
        const val ISSUE_JSON = "issue.json"
        const val ISSUE_TAR = "issue.tar"
        const val ADS_DIR = "ads"
    }
}
