package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Downloads a manifest, reads it (file URLs relative to the manifest URL) and moves it to its
 * path. A manifest that cannot be read is deleted and fails.
 */
public class ManifestDownload {
    private final IFileDownload mFileDownload;
    private final String mManifestURL;
    private final String mManifestFilePath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private volatile boolean mCancelled;

    public ManifestDownload(IFileDownload fileDownload, String manifestURL, String manifestFilePath,
            Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFileDownload = fileDownload;
        mManifestURL = manifestURL;
        mManifestFilePath = manifestFilePath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public void start(ManifestProvider.Completion completion) {
        mFileDownload.start(success -> {
            if (!success) {
                finish(completion, null);
                return;
            }
            mFileSystemExecutor.execute(() -> {
                File downloaded = new File(mFileDownload.getDestinationPath());
                Manifest manifest = null;
                try {
                    manifest = Manifest.fromFile(downloaded, mManifestURL);
                    if (!FileMoves.move(downloaded, new File(mManifestFilePath))) {
                        Log.warn("Could not move the manifest to " + mManifestFilePath);
                        manifest = null;
                    }
                } catch (Exception e) {
                    Log.warn("Could not read the manifest of " + mManifestURL, e);
                }
                if (manifest == null) {
                    downloaded.delete();
                }
                finish(completion, manifest);
            });
        });
    }

    private void finish(ManifestProvider.Completion completion, Manifest manifest) {
        mCallbackQueue.post(() -> {
            if (!mCancelled) {
                completion.onComplete(manifest, manifest != null);
            }
        });
    }

    public void cancel() {
        mCancelled = true;
        mFileDownload.cancel();
    }
}
