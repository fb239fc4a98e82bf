/*
 * Runs a two-stage fetch: the manifest provider supplies a manifest, then the download session
 * fetches its files and reports progress to the delegate. Completion, failure and cancel all go
 * through markFinished, whose mFinished flag lets only the first of them run mOnComplete. The
 * delegate hears of the end only when a completion or failure comes first.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * A manifest and its files: the provider gives the manifest, then the session fetches the files.
 */
public class Download {

    /**
     * Called on Fetch's callback queue.
     */
    public interface DownloadDelegate {
        void onProgress(Download download, int completedFiles, int totalFiles);

        void onComplete(Download download, boolean success);
    }

    private final ManifestProvider mManifestProvider;
    private final DownloadSession mDownloadSession;
    private final Runnable mOnComplete;
    private boolean mFinished;

    public Download(ManifestProvider manifestProvider, DownloadSession downloadSession, Runnable onComplete) {
        mManifestProvider = manifestProvider;
        mDownloadSession = downloadSession;
        mOnComplete = onComplete;
    }

    public void start(DownloadDelegate delegate) {
        mManifestProvider.start((manifest, success) -> {
            // A failed manifest ends the download without starting the session.
            if (!success) {
                finish(delegate, false);
                return;
            }
            startFiles(manifest, delegate);
        });
    }

    private void startFiles(Manifest manifest, DownloadDelegate delegate) {
        mDownloadSession.start(manifest, new DownloadSession.Listener() {
            @Override
            public void onProgress(int completedFiles, int totalFiles) {
                delegate.onProgress(Download.this, completedFiles, totalFiles);
            }

            @Override
            public void onComplete(boolean success) {
                finish(delegate, success);
            }
        });
    }

    private void finish(DownloadDelegate delegate, boolean success) {
        if (markFinished()) {
            delegate.onComplete(this, success);
        }
    }

    /**
     * A synchronized test-and-set that returns true only once, so mOnComplete runs exactly once
     * and any later finish, such as a session result after cancel, is dropped.
     */
    private synchronized boolean markFinished() {
        if (mFinished) {
            return false;
        }
        mFinished = true;
        mOnComplete.run();
        return true;
    }

    /**
     * The delegate hears nothing more after this.
     */
    public void cancel() {
        mManifestProvider.cancel();
        mDownloadSession.cancel();
        // Marking the download finished here runs mOnComplete and silences any result that the
        // provider or session still reports.
        markFinished();
    }
}
