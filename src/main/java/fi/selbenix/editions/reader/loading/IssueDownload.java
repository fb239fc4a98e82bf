/*
 * Downloads an issue's content from a URL into a destination file through a shared download queue,
 * and reports progress and outcome to a single Listener. The constructor builds the URLDownload
 * and wires its callbacks, and startDownload or continueDownload queue it. The callbacks run on
 * the main thread, where they check the HTTP status, reconcile the content length and retry a
 * failed transfer once. Separately, startProcessingExistingFile measures a file that is already
 * present on the file-system executor. If that file's size equals the required length,
 * continueDownload reports success without any network request. cancel stops the transfer and
 * makes the start, response and completion callbacks return early.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class IssueDownload {

    /**
     * Every callback has an empty default body, so a subclass overrides only the events it needs.
     */
    public static abstract class Listener {
        public void issueDownloadDidProcessExistingFile(IssueDownload download) {}

        public void issueDownloadDidStart(IssueDownload download) {}

        public void issueDownloadDidFailWithError(IssueDownload download, Exception error) {}

        public void issueDownloadDidSucceed(IssueDownload download) {}

        public void issueDownloadReceivedResponse(IssueDownload download, boolean resumeSupported, long resumeByteOffset) {}

        public void issueDownloadBytesReceived(IssueDownload download, long receivedCount, long receivedTotalCount) {}

        public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requiredContentLength) {}
    }

    private final IUrlDownloadQueue mURLDownloadQueue;
    private final Executor mFileSystemExecutor;

    private URLDownload mURLDownload;
    private final File mDestinationFile;
    private boolean mCancelled;
    private Listener mListener;

    /**
     * A negative value means the length is unknown, and onReceivedResponse then fills it from the
     * server's expected length. A value of 0 is neither filled in nor checked.
     */
    private long mRequiredContentLength;
    private long mProcessedBytesCount;
    /**
     * True when the existing file is exactly the required length, for example required 5000 and
     * file 5000 bytes; in that case continueDownload queues no transfer.
     */
    private boolean mProcessingFoundFullFile;
    private final Handler mMainThreadHandler;

    public IssueDownload(IUrlDownloadQueue urlDownloadQueue,
                         Executor fileSystemExecutor,
                         URL url,
                         File destinationFile,
                         long requiredContentLength) {

        mURLDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mRequiredContentLength = requiredContentLength;
        mDestinationFile = destinationFile;

        mCancelled = false;
        // This same URLDownload is queued again on a retry and by continueDownload.
        mURLDownload = urlDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
        mURLDownload.setConnectTimeout((int)TimeUnit.MINUTES.toMillis(1));
        mURLDownload.setReadTimeout((int)TimeUnit.MINUTES.toMillis(1));
        // Shared by the callbacks below, this flag allows one retry after a failed transfer. It is
        // reset after a success or after a reported failure.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if (!mCancelled) {
                    if (mListener != null) {
                        mListener.issueDownloadDidStart(IssueDownload.this);
                    }
                }
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Statuses 200 and 206 continue normally. A 416 also passes this check, and
                // onCompletion reports it as an error if the transfer completes.
                final int httpStatusCode = download.getHttpStatusCode();
                // 416: requested range not satisfiable
                if (httpStatusCode != HttpURLConnection.HTTP_OK &&
                        httpStatusCode != HttpURLConnection.HTTP_PARTIAL &&
                        httpStatusCode != 416) {

                    // Dropping the reference makes getTotalDownloadedLength fall back to 0 and
                    // turns startDownload into a no-op.
                    download.cancel();
                    mURLDownload = null;
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + httpStatusCode));
                    }
                    return;
                }

                // If a range was requested but the server answered 200, the full body follows. The
                // listener is then told that resume is unsupported, with an offset of 0.
                final boolean serverAcceptedRangeRequest = (httpStatusCode == HttpURLConnection.HTTP_PARTIAL);
                final long range = download.getRangeBeginValue();
                if (range > 0 && !serverAcceptedRangeRequest) {
                    // A range was requested, but the server did not answer with partial content.
                    Log.warn("Server didn't resume download for url " + download.getURL());
                }

                final long expectedContentLength = download.getExpectedTotalContentLength();
                // Example: with required -1 and a server that expects 8000, required becomes 8000
                // and the listener is told. With required 8000 and a server that expects 7999, the
                // download is cancelled and fails. A server length of 0 or less skips this block.
                if (expectedContentLength > 0) {

                    // If the required size is unknown, update the one found.
                    // Otherwise, make sure it agrees with the one expected.
                    if (mRequiredContentLength < 0) {
                        mRequiredContentLength = expectedContentLength;
                        if (mListener != null) {
                            mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                        }
                    } else if (mRequiredContentLength != expectedContentLength && mRequiredContentLength > 0) {
                        final String message = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", expectedContentLength, mRequiredContentLength, download.getURL());
                        Log.error(message);
                        download.cancel();
                        mURLDownload = null;
                        if (mListener != null) {
                            mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(message));
                        }
                        return;
                    }
                }

                if (mListener != null) {
                    mListener.issueDownloadReceivedResponse(IssueDownload.this, serverAcceptedRangeRequest, (serverAcceptedRangeRequest ? download.getRangeBeginValue() : 0));
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (mListener != null) {
                    // Reports the cumulative number of bytes received against the server's
                    // expected total.
                    mListener.issueDownloadBytesReceived(IssueDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
                }
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // On the first failure, continueDownload requeues the same URLDownload, or reports
                // success at once if a full existing file was found. A second consecutive failure
                // is reported as a DownloadErrorException and resets the flag.
                if (!success) {
                    if (!hasRetriedNetworkError.getValue()) {
                        // Retry once before reporting the failure.
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                    } else {
                        if (mListener != null) {
                            mListener.issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
                        }
                        hasRetriedNetworkError.setValue(false);
                    }
                    return;
                } else {
                    hasRetriedNetworkError.setValue(false);
                }

                // A transfer that succeeded can still end with a 416 or another status, and that
                // is reported here as an error.
                final int httpStatusCode = download.getHttpStatusCode();
                if (httpStatusCode != HttpURLConnection.HTTP_OK &&
                        httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {

                    final String message = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", download.getURL(), httpStatusCode);
                    Log.error(message);
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(message));
                    }
                    return;
                }

                if (mListener != null) {
                    mListener.issueDownloadDidSucceed(IssueDownload.this);
                }
            }
        });
    }

    /**
     * Runs on mFileSystemExecutor. It records the file's length even when the download is
     * cancelled, then posts the listener call to the main thread, where the download callbacks
     * also run.
     */
    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        mProcessedBytesCount = mDestinationFile.length();
        mProcessingFoundFullFile = (mRequiredContentLength > 0 && mRequiredContentLength == mProcessedBytesCount);

        if (mCancelled) {
            return;
        }
        mMainThreadHandler.post(() -> {
            if (mListener != null) {
                mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
            }
        });
    }

    /**
     * Returns the measured file size when the existing file was already complete. Otherwise it
     * returns the active download's received count, or 0 once that download was cancelled or
     * dropped after an HTTP rejection.
     */
    public long getTotalDownloadedLength() {
        if (mProcessingFoundFullFile) {
            return mProcessedBytesCount;
        }
        if (mURLDownload != null) {
            return mURLDownload.getReceivedTotalLength();
        }
        return 0;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Does nothing once mURLDownload is null, so a download cannot be restarted after cancel or
     * after an HTTP rejection.
     */
    public void startDownload() {
        if (mURLDownload != null) {
            mCancelled = false;
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    /**
     * mProcessingFoundFullFile is only set after readAndNotifyDataForExistingFile has run, so
     * calling this earlier always queues the network transfer.
     */
    public void continueDownload() {
        if (mProcessingFoundFullFile) {
            if (mListener != null) {
                mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
                mListener.issueDownloadDidSucceed(this);
            }
            return;
        }

        startDownload();
    }

    /**
     * Only the first call has an effect; later calls do nothing.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            if (mURLDownload != null) {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    /**
     * Returns false with no callback when the file is absent, and the caller must then start the
     * download itself. A return of true means issueDownloadDidProcessExistingFile follows on the
     * main thread, unless the download is cancelled before the executor checks.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }

        mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);

        return true;
    }
}
