/*
 * Sets up a manifest-based download pipeline under a base directory and starts downloads from
 * either an in-memory Manifest or one fetched from a URL. Construction builds a ManifestRegistry
 * stored in Registry.store, then the folder paths, then a chain of factories: each file request
 * goes through a fresh temp file, then a DeduplicationDownloader, then a
 * DiskCheckingFileDownloadFactory that consults the registry, then a partial download stored under
 * its expected hash. Each started Download holds a random token in a shared list. When that list
 * empties, a delayed task clears the temp and partial folders.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Fetch {

    /**
     * Written by the start methods as manifests become available, and read by the disk-checking
     * factory built in initDownloaders.
     */
    ManifestRegistry mRegistry;

    /**
     * Holds one token per started Download that has not yet completed; an empty list is what
     * allows cleanup.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();
    private final File mBaseDir;
    private final File mTempDir;
    private final AppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mBackgroundQueue;
    private final RunnableQueue mCleanUpQueue;

    /**
     * Null after the first constructor, in which case getFileDownloadFactory builds a new default
     * factory on each call.
     */
    private IFileDownloadFactory mFileDownloadFactory;
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;

    public Fetch(File baseDir, File tempDir, AppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // Needs only mBaseDir, and must run before initDownloaders, which passes mRegistry into
        // the disk-checking factory.
        initRegistry();

        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();

        // initFolders must come before initDownloaders, which dereferences mDownloadedFilesDir.
        initFolders();
        initDownloaders();
    }

    /**
     * Lets callers supply their own executor, queues and file download factory; passing a null
     * factory falls back to the default one.
     */
    public Fetch(File baseDir, File tempDir, AppdataNetworking appdataNetworking,
            Executor fileSystemExecutor, RunnableQueue callbackQueue,
            RunnableQueue backgroundQueue, RunnableQueue cleanUpQueue,
            IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();

        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        mFileDownloadFactory = fileDownloadFactory;

        initFolders();
        initDownloaders();
    }

    /**
     * Deletes the folder's entries but keeps the folder itself; a folder that does not exist or is
     * not a directory is left alone, and failed deletions are only logged.
     */
    private static void deleteFolderContent(File folder) {
        if (folder.isDirectory()) {
            for (File entry : folder.listFiles()) {
                if (entry.isDirectory() ? !Helpers.deleteDirectory(entry) : !entry.delete()) {
                    Log.error("error deleting : " + entry.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Without an injected factory, the callers at initDownloaders and the URL start method each
     * get their own FileDownloadFactory instance.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }

        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    private void initDownloaders() {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        // The innermost layer stores partial data at a path named by the expected hash, so
        // requests with the same hash use the same partial file; the network download is only
        // created when the downloadFactory lambda is invoked.
        IManifestFileDownloadFactory partialDownloadFactory = (url, expectedHash, expectedSize, destinationPath, prioritized) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(url, destinationPath, prioritized);
            File temporaryDestination = new File(mPartialDownloadDir, expectedHash);
            return new ManifestFileDownload(destinationPath, temporaryDestination.getAbsolutePath(), expectedSize, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };

        DiskCheckingFileDownloadFactory diskCheckingFactory = new DiskCheckingFileDownloadFactory(
                partialDownloadFactory,
                mRegistry,
                mFileSystemExecutor,
                mCallbackQueue);

        DeduplicationDownloader downloader = new DeduplicationDownloader(
                diskCheckingFactory,
                mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor,
                mCallbackQueue);

        // The factory handed to every DownloadSession gets a new random temp path on each call and
        // reaches the deduplication downloader only through the lazy downloadFactory.
        mDeduplicationDownloader = (url, expectedHash, expectedSize, destinationPath, prioritized) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> downloader.getFileDownload(url, expectedHash, expectedSize, destinationPath, prioritized);
            File temporaryDestination = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(destinationPath, temporaryDestination.getAbsolutePath(), expectedSize, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };
    }

    private void initFolders() {
        // Only builds the paths; no directories are created here.
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        AtomicFileDataStore dataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        // Registry entries are resolved relative to the base directory through this factory.
        RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(dataStore, relativePathFactory);
    }

    private void onCompleteDownload(UUID token) {
        mDownloadTokens.remove(token);
        // Once no downloads are active, clear temporary files after a delay
        if (mDownloadTokens.isEmpty()) {
            // 10 * 60 * 1000 ms is 10 minutes. The deletion runs on the file-system executor, so
            // it is ordered with other file work there when that executor is single-threaded, as
            // the default one is. A download started in the meantime keeps its temporary files.
            mCleanUpQueue.postDelayed(10 * 60 * 1000, () -> {
                // Every time the list empties, another timer is posted, and each one checks again
                // when it fires, so the deletion can be queued more than once.
                if (mDownloadTokens.isEmpty()) {
                    mFileSystemExecutor.execute(() -> {
                        deleteFolderContent(mTempDir);
                        deleteFolderContent(mPartialDownloadDir);
                    });
                }
            });
        }
    }

    /**
     * Shared by every start method: wraps the provider in a Download that runs a DownloadSession
     * over the outer factory, and ties its completion to the token bookkeeping.
     */
    private Download startDownload(ManifestProvider manifestProvider, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean prioritized) {
        DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, prioritized);
        UUID token = UUID.randomUUID();
        // The token is added before start, so a completion fired during start still finds its
        // token to remove.
        mDownloadTokens.add(token);
        Download download = new Download(manifestProvider, downloadSession, () -> onCompleteDownload(token));
        download.start(delegate);
        return download;
    }

    /**
     * The provider needs no network: when started, it registers the manifest as ephemeral and
     * completes at once with success. A cancel before start skips both registration and the
     * completion call.
     */
    public Download startDownloadingManifest(final Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean prioritized) {
        ManifestProvider manifestProvider = new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;
            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return;
                }
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        });
        return startDownload(manifestProvider, filesDestinationFolderPath, delegate, prioritized);
    }

    /**
     * Same as above, but the download is not prioritized.
     */
    public Download startDownloadingManifest(final Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    /**
     * Fetches the manifest into a random temp file through ManifestDownload, which also receives
     * manifestFilePath. On success the registry records the manifest from manifestFilePath, and
     * the completion is passed the result either way.
     */
    public Download startDownloadingManifest(String manifestURL,
            String manifestFilePath,
            String filesDestinationFolderPath,
            Download.DownloadDelegate delegate,
            boolean prioritized) {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        File manifestFile = new File(mTempDir, UUID.randomUUID().toString());
        IFileDownload manifestFileDownload = fileDownloadFactory.getFileDownload(manifestURL, manifestFile.getAbsolutePath(), prioritized);
        // Returning here happens before startDownload, so no token is added and cleanup
        // bookkeeping is unaffected.
        if (manifestFileDownload == null) {
            return null;
        }

        ManifestDownload manifestDownload = new ManifestDownload(manifestFileDownload, manifestURL, manifestFilePath, mFileSystemExecutor, mCallbackQueue);
        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        };
        return startDownload(manifestProvider, filesDestinationFolderPath, delegate, prioritized);
    }

    public Download startDownloadingManifest(String manifestURL,
            String manifestFilePath,
            String filesDestinationFolderPath,
            Download.DownloadDelegate delegate) {
        // Same as above, but the download is not prioritized.
        return startDownloadingManifest(manifestURL, manifestFilePath, filesDestinationFolderPath, delegate, false);
    }
}
