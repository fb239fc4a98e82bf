/*
 * Wraps another download factory so that each request first asks the manifest registry for a file
 * with the expected hash and size and copies it to the destination. It falls back to the wrapped
 * factory's download only when no file is found or the copy fails. The disk lookup and copy run on
 * the file-system executor; the decision and any listener call happen on the callback queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Before downloading, looks for the content on disk: a file that a registered manifest lists with
 * the same hash and size is copied to the destination instead.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    private final IManifestFileDownloadFactory mFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory factory, ManifestRegistry registry,
            Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFactory = factory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String expectedHash, long expectedSize, String destinationPath, boolean prioritized) {
        return new IFileDownload() {
            private volatile boolean mCancelled;
            private volatile IFileDownload mDownload;

            @Override
            public String getDestinationPath() {
                return destinationPath;
            }

            @Override
            public void start(Listener listener) {
                mFileSystemExecutor.execute(() -> {
                    String existing = mRegistry.findFile(expectedHash, expectedSize);
                    // A registry hit whose copy fails counts as not found, and the content is
                    // downloaded instead.
                    boolean found = existing != null && FileMoves.copy(new File(existing), new File(destinationPath));
                    mCallbackQueue.post(() -> {
                        // A cancel during the disk check stops here: the listener is not called
                        // and no download is started.
                        if (mCancelled) {
                            return;
                        }
                        if (found) {
                            listener.onComplete(true);
                            return;
                        }
                        // Kept so that cancel can reach the wrapped download once it has started;
                        // from then on the listener hears from that download directly.
                        mDownload = mFactory.getFileDownload(url, expectedHash, expectedSize, destinationPath, prioritized);
                        mDownload.start(listener);
                    });
                });
            }

            @Override
            public void cancel() {
                mCancelled = true;
                IFileDownload download = mDownload;
                if (download != null) {
                    download.cancel();
                }
            }
        };
    }
}
