/*
 * Merges overlapping requests for one content hash into a single download into the
 * downloaded-files folder, then copies that file to each request's destination. mWaiting, guarded
 * by its own lock, maps each hash to the listeners of its running download: the first request
 * starts the wrapped factory's download and later ones only join the list. Copies run on the
 * file-system executor, and results reach listeners through the callback queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Fetches each content (by hash) once into the downloaded-files folder, however many requests ask
 * for it at the same time, and copies it from there to each request's destination.
 */
public class DeduplicationDownloader {
    private final IManifestFileDownloadFactory mFactory;
    private final String mDownloadedFilesPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    // hash -> listeners waiting for the running download of that content
    private final Map<String, List<IFileDownload.Listener>> mWaiting = new HashMap<>();

    public DeduplicationDownloader(IManifestFileDownloadFactory factory, String downloadedFilesPath,
            Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFactory = factory;
        mDownloadedFilesPath = downloadedFilesPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public IFileDownload getFileDownload(String url, String expectedHash, long expectedSize, String destinationPath, boolean prioritized) {
        return new IFileDownload() {
            private volatile boolean mCancelled;

            @Override
            public String getDestinationPath() {
                return destinationPath;
            }

            @Override
            public void start(Listener listener) {
                // A failed shared download fails this request at once; on success the shared file
                // is copied to this request's destination on the file-system executor, and the
                // copy's result is the request's result.
                fetchShared(url, expectedHash, expectedSize, prioritized, success -> {
                    if (!success) {
                        finish(listener, false);
                        return;
                    }
                    mFileSystemExecutor.execute(() -> finish(listener,
                            FileMoves.copy(new File(mDownloadedFilesPath, expectedHash), new File(destinationPath))));
                });
            }

            private void finish(Listener listener, boolean success) {
                // Cancelling only suppresses this callback, checked on the callback queue; the
                // shared download and the copy still run.
                mCallbackQueue.post(() -> {
                    if (!mCancelled) {
                        listener.onComplete(success);
                    }
                });
            }

            @Override
            public void cancel() {
                // The shared download goes on for the other requests that wait for it.
                mCancelled = true;
            }
        };
    }

    private void fetchShared(String url, String hash, long size, boolean prioritized, IFileDownload.Listener listener) {
        synchronized (mWaiting) {
            List<IFileDownload.Listener> listeners = mWaiting.get(hash);
            // A download of this hash is already running, so this request joins it, and the url,
            // size and priority of the first request are the ones used. With two requests for hash
            // A, the first puts [l1] and starts the download, and the second adds l2 and returns.
            if (listeners != null) {
                listeners.add(listener);
                return;
            }
            listeners = new ArrayList<>();
            listeners.add(listener);
            mWaiting.put(hash, listeners);
        }
        String sharedPath = new File(mDownloadedFilesPath, hash).getAbsolutePath();
        mFactory.getFileDownload(url, hash, size, sharedPath, prioritized).start(success -> {
            List<IFileDownload.Listener> listeners;
            // The list is removed under the lock before anyone is notified, so a request that
            // arrives after this starts a new download rather than joining a list that will not be
            // called again; the listeners then run outside the lock.
            synchronized (mWaiting) {
                listeners = mWaiting.remove(hash);
            }
            for (IFileDownload.Listener waiting : listeners) {
                waiting.onComplete(success);
            }
        });
    }
}
