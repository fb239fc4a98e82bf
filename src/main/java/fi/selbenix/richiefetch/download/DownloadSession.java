package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches every file of a manifest into the destination folder, all at once. It succeeds when
 * every file has arrived.
 */
public class DownloadSession {

    public interface Listener {
        void onProgress(int completedFiles, int totalFiles);

        void onComplete(boolean success);
    }

    private final IManifestFileDownloadFactory mFactory;
    private final String mDestinationFolderPath;
    private final boolean mPrioritized;
    private final List<IFileDownload> mDownloads = new ArrayList<>();
    private int mCompleted;
    private boolean mFailed;

    public DownloadSession(IManifestFileDownloadFactory factory, String destinationFolderPath, boolean prioritized) {
        mFactory = factory;
        mDestinationFolderPath = destinationFolderPath;
        mPrioritized = prioritized;
    }

    /**
     * The listener is called on the queue the downloads report on.
     */
    public synchronized void start(Manifest manifest, Listener listener) {
        List<Manifest.ManifestFile> files = manifest.getFiles();
        if (files.isEmpty()) {
            listener.onComplete(true);
            return;
        }
        for (Manifest.ManifestFile file : files) {
            String destination = new File(mDestinationFolderPath, file.path).getAbsolutePath();
            mDownloads.add(mFactory.getFileDownload(file.url, file.hash, file.size, destination, mPrioritized));
        }
        for (IFileDownload download : new ArrayList<>(mDownloads)) {
            download.start(success -> onFileComplete(success, listener));
        }
    }

    private synchronized void onFileComplete(boolean success, Listener listener) {
        mCompleted++;
        mFailed |= !success;
        listener.onProgress(mCompleted, mDownloads.size());
        if (mCompleted == mDownloads.size()) {
            listener.onComplete(!mFailed);
        }
    }

    public synchronized void cancel() {
        for (IFileDownload download : mDownloads) {
            download.cancel();
        }
    }
}
