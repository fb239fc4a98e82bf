package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.model.Issue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Makes the download and processing steps of an issue with the reader's shared download queue,
 * file-system executor and ad manager.
 */
public class Factory {

    /**
     * Called on the Looper of the thread that started the processing.
     */
    public interface ProcessingListener {
        void onIssueProcessed(Issue issue, byte[] issueJsonData);
        void onIssueProcessingFailed(Exception e);
        void onIssueProcessingProgress(float progress);
    }

    public interface Cancellable {
        void cancel();
    }

    private final AdManager mAdManager;
    private final URLDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final TarKeyStore mTarKeyStore;

    public Factory(AdManager adManager, URLDownloadQueue downloadQueue, Executor fileSystemExecutor, TarKeyStore tarKeyStore) {
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mTarKeyStore = tarKeyStore;
    }

    public IssueDownload createIssueDownload(URL url, File destinationFile, long requiredContentLength) {
        return new IssueDownload(mDownloadQueue, mFileSystemExecutor, url, destinationFile, requiredContentLength);
    }

    /**
     * Processes the downloaded issue: its JSON at partialIssueJSONPath and its archive tarFile,
     * decrypted with the key and IV that the tar key store holds for the issue. Must be called on
     * a thread with a Looper.
     */
    public Cancellable processIssue(String issueId, File partialIssueJSONPath, File issueBasePath, File adsContainerDir, File tarFile,
                                    final ProcessingListener listener) {
        final IssueProcessor processor = new IssueProcessor(mAdManager, partialIssueJSONPath, issueBasePath, adsContainerDir, tarFile, null);
        processor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] issueJsonData, boolean hasUnprocessedAdPages) {
                listener.onIssueProcessed(issue, issueJsonData);
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue) {
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e) {
                listener.onIssueProcessingFailed(e);
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long totalReceivedBytes, long requiredBytes) {
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor processor) {
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor processor, float progress) {
                listener.onIssueProcessingProgress(progress);
            }
        });
        processor.beginProcessing(mTarKeyStore.getKey(issueId), mTarKeyStore.getIv(issueId));
        return processor::cancel;
    }
}
