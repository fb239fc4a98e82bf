package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * One file of a manifest: done at once when the destination already holds a file of the expected
 * size; otherwise it runs the download the factory makes and checks the size of what arrives. A
 * file of another size is never left at the destination: it is moved to the temporary path, which
 * the owner clears later.
 */
public class ManifestFileDownload implements IFileDownload {

    public interface DownloadFactory {
        IFileDownload createDownload();
    }

    private final String mDestinationPath;
    private final String mTemporaryPath;
    private final long mExpectedSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private volatile boolean mCancelled;
    private volatile IFileDownload mDownload;

    public ManifestFileDownload(String destinationPath, String temporaryPath, long expectedSize, DownloadFactory downloadFactory,
            Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mTemporaryPath = temporaryPath;
        mExpectedSize = expectedSize;
        mDownloadFactory = downloadFactory;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public String getDestinationPath() {
        return mDestinationPath;
    }

    @Override
    public void start(Listener listener) {
        mFileSystemExecutor.execute(() -> {
            File destination = new File(mDestinationPath);
            if (FileMoves.hasSize(destination, mExpectedSize)) {
                finish(listener, true);
                return;
            }
            moveAside(destination);
            mCallbackQueue.post(() -> {
                if (mCancelled) {
                    return;
                }
                IFileDownload download = mDownloadFactory.createDownload();
                if (download == null) {
                    finish(listener, false);
                    return;
                }
                mDownload = download;
                download.start(success -> mFileSystemExecutor.execute(() -> {
                    boolean whole = success && FileMoves.hasSize(destination, mExpectedSize);
                    if (success && !whole) {
                        Log.warn("Downloaded file " + mDestinationPath + " is " + destination.length() + " bytes, expected " + mExpectedSize);
                    }
                    if (!whole) {
                        moveAside(destination);
                    }
                    finish(listener, whole);
                }));
            });
        });
    }

    private void moveAside(File destination) {
        if (destination.exists()) {
            FileMoves.move(destination, new File(mTemporaryPath));
        }
    }

    private void finish(Listener listener, boolean success) {
        mCallbackQueue.post(() -> {
            if (!mCancelled) {
                listener.onComplete(success);
            }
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
}
