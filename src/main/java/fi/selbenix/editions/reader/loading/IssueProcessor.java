/*
 * Prepares a downloaded issue for opening. It indexes the encrypted tar file, loads the partial
 * issue JSON, downloads the issue's ads and loads content data for pages that have no links, then
 * turns the completed issue into JSON bytes. All steps run on one worker thread, which keeps three
 * waiting lists of page orientations (pending ads, pending content data, pending thumbnails) and
 * removes entries as their files or ads become available. Ad loader callbacks are moved back onto
 * the worker. Listener notifications and the final JSON build are posted to the Handler of the
 * constructing thread. Cancelling, or any failure, detaches the ad loader, and the cancelled flag
 * then suppresses later notifications.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.AdInfo;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Spread;
import fi.selbenix.editions.reader.model.Thumbnail;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A processor runs at most once: beginProcessing does nothing after processing has begun,
 * finished, failed or been cancelled.
 */
class IssueProcessor {
    /**
     * Each callback is posted to the Handler of the constructing thread. It is skipped if, when it
     * runs, the processor is cancelled or no listener is set, so a listener set after posting
     * still receives it.
     */
    public interface Listener {
        /**
         * hasUnprocessedAdPages is true when at least one ad page orientation failed to load its
         * ad; the issue still succeeds in that case.
         */
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] issueJsonData, boolean hasUnprocessedAdPages);
        /**
         * Sent at most once, guarded by mHasNotifiedDelegateOfIssueReadyToBeOpened, and it can
         * arrive well before the success callback.
         */
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e);
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long totalReceivedBytes, long requiredBytes);
        void onIssueProcessorAdDownloadFinish(IssueProcessor processor);
        /**
         * progress is 0 when pending ads are first gathered, then the fraction of required ad
         * orientations of the first spread that are done, and 1 at finish.
         */
        void onIssueProcessorProcessingProgress(IssueProcessor processor, float progress);
    }

    private final File mPartialIssueJSONPath;
    private final File mIssueBasePath;
    private final File mTarFile;
    private final Handler mCallbackHandler;
    private final Executor mInternalExecutor;
    private final File mAdsContainerDir;
    /**
     * Relative paths known to be readable: every tar entry plus every file found under
     * mIssueBasePath. Waiting orientations are released by exact string matches against this list.
     * A path found in both places is simply added twice.
     */
    private final ArrayList<String> mFilesReadyForProcessing;

    private Issue mIssue;
    private IssueFileSource mIssueFileSource;

    /**
     * Guards didFinish so the final JSON build and the success path run at most once.
     */
    private boolean mDidFinish = false;
    /**
     * The current loader. Callbacks from any other loader instance, including one cleared by
     * cancelOperationsAndAdLoading, are ignored.
     */
    private AdLoader mAdLoader;
    private boolean mAdsHaveBeenLoaded;
    /**
     * Orientations whose ad failed to load. They count as processed when judging readiness and
     * make hasUnprocessedAdPages true.
     */
    private HashSet<PageOrientation> mFailedAdPageOrientations;
    /**
     * Volatile because cancel() and the posted callbacks read and write it from the callback
     * thread while the worker checks it between steps.
     */
    private volatile boolean mCancelled;
    private volatile boolean mDone;
    private Listener mListener;
    private boolean mHasBegun;
    /**
     * Starts with every orientation of the issue. Entries leave once all their thumbnail files are
     * ready or they have no thumbnails.
     */
    private ArrayList<PageOrientation> mWaitingPrerenderedThumbnails;
    /**
     * Orientations whose page has an ad ID but no loaded ad. Entries leave once the ad loads or
     * fails.
     */
    private ArrayList<PageOrientation> mWaitingAdPageOrientations;
    /**
     * Orientations that have a content data path but no links yet. Entries leave once that file is
     * ready and has been read.
     */
    private ArrayList<PageOrientation> mWaitingLinkPageOrientations;
    private int mTotalUnprocessedPageOrientations;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    /**
     * Pending-ad orientations of the first spread. Readiness to open waits only for these. Null
     * when no ad was pending, which makes the issue ready at once.
     */
    private ArrayList<PageOrientation> mRequiredProcessedPageOrientations;
    private int mProcessedRequiredPageOrientationsCount;
    private final AdManager mAdManager;
    
    public IssueProcessor(
        AdManager adManager,
        File partialIssueJSONPath,
        File issueBasePath,
        File adsContainerDir,
        File tarFile,
        CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener
    ) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mIssueBasePath = issueBasePath;
        mAdsContainerDir = adsContainerDir;
        mTarFile = tarFile;

        // Bound to the looper of the thread that constructs the processor, so that thread needs a
        // Looper. Every notification and the final JSON build run on it.
        mCallbackHandler = new Handler(Looper.myLooper());
        // A single worker thread serializes all processing steps. The non-volatile fields are
        // relied on being touched only from here or from posted callbacks. The thread ends when it
        // has been idle for a minute, so a finished processor keeps none.
        mInternalExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
        mFilesReadyForProcessing = new ArrayList<>();
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the key and IV are used only to build the tar index on the worker. Any
     * failure in the steps below ends in onIssueProcessorFailure rather than an exception to the
     * caller.
     */
    public void beginProcessing(final String tarEncryptionKey, final String tarEncryptionIV) {
        if (mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }
        if (hasBegunProcessing()) {
            Log.warn("processing already began.");
            return;
        }
        mHasBegun = true;

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final TarIndex tarIndex;
                try {
                    // If the tar cannot be indexed, nothing else is attempted and the failure is
                    // reported.
                    tarIndex = TarIndex.Companion.create(mTarFile, tarEncryptionKey, tarEncryptionIV);
                } catch (Exception e) {
                    failedWithError(new Exception("tar index could not be created", e));
                    return;
                }

                // Every tar entry counts as ready before the on-disk scan below adds more.
                for (TarIndex.Entry entry : tarIndex.getEntries().values()) {
                    mFilesReadyForProcessing.add(entry.getPath());
                }

                mIssueFileSource = new IssueFileSource(mIssueBasePath, tarIndex);

                try {
                    Issue issue = Issue.loadIssue(mPartialIssueJSONPath);
                    issue.setIssueFileSource(mIssueFileSource);
                    issue.setAdsContainerPath(mAdsContainerDir);

                    // Only native-render issues are reported to this listener, and this happens
                    // before any ad or thumbnail work starts.
                    if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                        mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                    }

                    mIssue = issue;
                } catch (Exception e) {
                    Log.error(e);
                    failedWithError(new Exception(e));
                    return;
                }

                gatherPageOrientations();
                startLoadingAds();

                // mWaitingPrerenderedThumbnails holds every orientation at this point. So this
                // shortcut fires only for an issue with no page orientations and no ad
                // identifiers, since the ad flag is set synchronously only in that case.
                if (mWaitingAdPageOrientations.isEmpty() && mWaitingPrerenderedThumbnails.isEmpty() && mAdsHaveBeenLoaded) {
                    didFinish();
                    return;
                } else {
                    // Files already extracted under the base path are added, so their orientations
                    // can be released in the first pass.
                    readFilesAlreadyOnDisk();
                }

                if (!isReadyForProcessing()) {
                    return;
                }
                checkForStartingProcessing();
            }
        });
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    /**
     * Marks the processor cancelled and releases the ad loader. Work already queued on the worker
     * still runs, but every notification checks mCancelled and is dropped, and beginProcessing
     * refuses afterwards.
     */
    public void cancel() {
        if (mCancelled || mDone) {
            return;
        }
        mCancelled = true;
        // checkIsIssueReadyToBeOpened tests mCancelled before this flag, so clearing it does not
        // make a late worker step throw.
        mHasBegun = false;
        cancelOperationsAndAdLoading();
    }

    /**
     * Must run exactly once, after mIssue is loaded; the assertions catch a second call. It builds
     * the three waiting lists from every page orientation in one pass.
     */
    private void gatherPageOrientations() {
        Assertions.assertTrue(mWaitingAdPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);

        ArrayList<PageOrientation> adPageOrientations = new ArrayList<>();
        ArrayList<PageOrientation> linkProcessingPageOrientations = new ArrayList<>();
        ArrayList<PageOrientation> orientations = new ArrayList<>();

        for (Page page : mIssue.getPages()) {
            for (PageOrientation orientation : page.getPageOrientations()) {
                // An orientation needs its ad if the page names an ad ID and the ad is not loaded
                // yet. Several orientations of one page share that page's loaded state.
                if (orientation.getPage().getAdID() != null && !orientation.getPage().isAdLoaded()) {
                    adPageOrientations.add(orientation);
                }

                // Content data is needed only when a content data path exists and links have not
                // been set yet.
                if (orientation.getPageFileReference().getContentDataPath() != null && orientation.getLinks() == null) {
                    linkProcessingPageOrientations.add(orientation);
                }

                orientations.add(orientation);
            }
        }

        mWaitingPrerenderedThumbnails = orientations;
        mWaitingAdPageOrientations = adPageOrientations;
        mWaitingLinkPageOrientations = linkProcessingPageOrientations;
        mTotalUnprocessedPageOrientations = adPageOrientations.size();
        mFailedAdPageOrientations = new HashSet<>();

        // With no pending ads, mRequiredProcessedPageOrientations stays null and no 0 progress is
        // sent.
        if (mWaitingAdPageOrientations.isEmpty()) {
            return;
        }

        ArrayList<PageOrientation> pageOrientations = new ArrayList<>();
        // Only the first spread gates opening; ads on later pages keep loading after
        // onIssueReadyToBeOpened.
        Spread spread = mIssue.getSpreads().get(0);
        for (Page page : spread.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (pageOrientation.getPage().getAdID() != null && !pageOrientation.getPage().isAdLoaded()) {
                    pageOrientations.add(pageOrientation);
                }
            }
        }

        mRequiredProcessedPageOrientations = pageOrientations;
        mProcessedRequiredPageOrientationsCount = 0;
        notifyOfProgress(0.0f);
    }

    /**
     * With no ad identifiers the ad phase counts as finished at once. Otherwise it creates a
     * loader, queues every ad and starts it on the callback thread. Completion arrives through the
     * listener below.
     */
    private void startLoadingAds() {
        ArrayList<String> adIdentifiers = mIssue.getAdIdentifiers();

        if (adIdentifiers == null || adIdentifiers.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }

        mAdsHaveBeenLoaded = false;

        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onAdLoadFailed(AdLoader loader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each callback re-enters the worker, keeping all state changes on one
                        // thread. Results from a replaced or released loader, or after the
                        // processor ended, are dropped.
                        if (mCancelled || mDone || mAdLoader != loader) {
                            return;
                        }

                        didEndLoadingAd(identifier, false);
                    }
                });
            }

            @Override
            public void onAdLoaded(AdLoader loader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != loader) {
                            return;
                        }

                        didEndLoadingAd(identifier, true);
                    }
                });
            }

            @Override
            public void onDownloadProgress(AdLoader loader, long receivedBytes, long totalBytes) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != loader) {
                            return;
                        }

                        long percentage = 0;
                        String percentageText = "";

                        // The percentage is only logged; for example 250 of 1000 bytes gives 25. A
                        // total of zero or less logs no percentage, which also avoids dividing by
                        // zero.
                        if (totalBytes > 0) {
                            percentage = receivedBytes * 100 / totalBytes;
                            percentageText = ", " + percentage + "%";
                        }

                        Log.debug("onDownloadProgress " + receivedBytes + "/" + totalBytes + percentageText);
                        notifyOfAdDownloadProgress(receivedBytes, totalBytes);
                    }
                });
            }

            @Override
            public void onFinished(AdLoader loader, boolean failed) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != loader) {
                            return;
                        }
                        Log.info("onFinished AdLoader");
                        // The loader reports no more ads, so isDone can now become true once the
                        // waiting lists are empty.
                        mAdsHaveBeenLoaded = true;
                        notifyOfAdDownloadFinished();
                        checkIsIssueReadyToBeOpened();
                        checkForFinish();
                    }
                });
            }
        });

        // On failure the processing fails as a whole, and no ads are queued or started.
        try {
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch (Exception e) {
            failedWithError(e);
            return;
        }

        // Each identifier is resolved through the issue's ad info, and that info's identifier is
        // what gets queued.
        for (String adIdentifier : adIdentifiers) {
            AdInfo adInfo = mIssue.getAdInfo(adIdentifier);
            mAdLoader.queueAd(adInfo.getIdentifier());
        }
        
        // Loading starts on the callback thread. The null check skips starting if a cancel or
        // failure has already cleared the loader before this ran.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdLoader != null) {
                    mAdLoader.startLoading();
                }
            }
        });
    }

    private void readFilesAlreadyOnDisk() {
        readFilesAlreadyOnDiskInternal(mIssueBasePath, "");
    }

    /**
     * Walks the tree depth-first and records each regular file by its path relative to the base.
     * For example, base/pages/p1.jpg is recorded as "pages" + File.separator + "p1.jpg".
     */
    private void readFilesAlreadyOnDiskInternal(File directory, String path) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + directory + ", path: " + path);
        }
        // listFiles returns null when the path is not a directory or cannot be read; that
        // directory then adds nothing.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String filePath;
            if (!path.isEmpty()) {
                filePath = path + File.separator + file.getName();
            } else {
                filePath = file.getName();
            }
            if (file.isDirectory()) {
                readFilesAlreadyOnDiskInternal(file, filePath);
            } else {
                if (file.isFile()) {
                    mFilesReadyForProcessing.add(filePath);
                }
            }
        }
    }

    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    /**
     * Runs the first release pass over the waiting lists, then checks readiness and finish. Any
     * exception is reported as a processing failure.
     */
    private void checkForStartingProcessing() {
        Assertions.assertNotMainThread();
        if (!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }

        try {
            startProcessablePageOrientations();
            // Every file of the issue is known by now, so none that is still waited for can come:
            // those orientations stop waiting, and assertIntegrity reports a missing thumbnail.
            mWaitingPrerenderedThumbnails.clear();
            mWaitingLinkPageOrientations.clear();
            checkIsIssueReadyToBeOpened();
            checkForFinish();
        } catch (final Exception e) {
            failedWithError(e);
        }
    }

    /**
     * Releases every waiting orientation whose inputs are now present. It may throw from reading
     * content data; both callers catch this and fail the processor.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();

        if (mIssue.getIssueFileSource() == null) {
            throw new IllegalStateException("Issue file source is null");
        }

        if (!mWaitingLinkPageOrientations.isEmpty()) {
            IssueFileSource fileSource = mIssue.getIssueFileSource();

            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {
                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);
                String contentDataPath = pageOrientation.getPageFileReference().getContentDataPath();

                if (mFilesReadyForProcessing.contains(contentDataPath)) {
                    InputStream inputStream = fileSource.fileStream(contentDataPath);
                    ContentDataLoader contentDataLoader = new ContentDataLoader();
                    ContentData contentData = contentDataLoader.loadContentData(inputStream);
                    if (contentData != null) {
                        pageOrientation.setContentData(contentData);
                    }
                    // The orientation leaves the list even when the loader returns null, so
                    // unreadable content data never blocks finishing. Decrementing i keeps the
                    // loop on the element that moved into this slot.
                    mWaitingLinkPageOrientations.remove(i);
                    i--;
                }
            }
        }

        if (!mWaitingPrerenderedThumbnails.isEmpty()) {
            for (int i = 0; i < mWaitingPrerenderedThumbnails.size(); i++) {
                boolean allThumbnailsAreReady = true;
                ArrayList<Thumbnail> thumbnails = mWaitingPrerenderedThumbnails.get(i).getThumbnails();

                // An orientation with no thumbnails has nothing to wait for and is released
                // immediately.
                if (thumbnails == null || thumbnails.isEmpty()) {
                    mWaitingPrerenderedThumbnails.remove(i);
                    i--;
                    continue;
                }

                for (Thumbnail thumbnail : thumbnails) {
                    // Once one thumbnail file is missing, the flag stays false for the rest of the
                    // loop; all files must be listed for the orientation to be released.
                    if (!allThumbnailsAreReady || !mFilesReadyForProcessing.contains(thumbnail.getFileReference().getFilePath())) {
                        allThumbnailsAreReady = false;
                    }
                }

                if (allThumbnailsAreReady) {
                    mWaitingPrerenderedThumbnails.remove(i);
                    i--;
                }
            }
        }

        // Removes orientations whose page no longer needs its ad. A successful load only sets the
        // page flag, so this loop is what empties the list for loaded ads.
        for (int i = 0; i < mWaitingAdPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingAdPageOrientations.get(i);
            boolean isPageAdNotLoaded = pageOrientation.getPage().getAdID() != null && !pageOrientation.getPage().isAdLoaded();
            if (!isPageAdNotLoaded) {
                mWaitingAdPageOrientations.remove(i);
                i--;
            }
        }
    }

    /**
     * Reports progress 1, then builds the issue JSON on the callback thread. The byte conversion
     * and success step then go back to the worker.
     */
    private void didFinish() {
        if (mDidFinish) {
            return;
        }

        mDidFinish = true;
        checkIsIssueReadyToBeOpened();
        notifyOfProgress(1.0f);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                // Marked before serialising, so the flag is part of the stored JSON.
                mIssue.setMandatoryPagesProcessed(true);

                JSONObject finalJsonObject;
                try {
                     finalJsonObject = mIssue.jsonRepresentation();
                } catch (final JSONException e) {
                    Log.error(e);
                    // The failure is routed back to the worker because failedWithError asserts
                    // that it is not on the main thread.
                    mInternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            failedWithError(new Exception(e));
                        }
                    });
                    return;
                }

                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // getBytes() uses the platform default charset.
                        byte[] issueJsonData = finalJsonObject.toString().getBytes();
                        succeededWithIssueDataRepresentation(mIssue, issueJsonData);
                    }
                });
            }
        });
    }

    /**
     * Ends the processor with a failure unless it was cancelled. Setting mDone makes pending
     * loader callbacks and beginProcessing ignore further input.
     */
    private void failedWithError(Exception e) {
        Assertions.assertNotMainThread();
        if (mCancelled) {
            return;
        }
        
        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(e);
    }

    /**
     * Reports readiness at most once. It also sends progress whenever the count of finished
     * required orientations changes.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();
        if (mCancelled) {
            return;
        }
        
        if (!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }

        if (mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            return;
        }

        boolean isReadyToBeOpened = true;

        if (mRequiredProcessedPageOrientations != null) {
            int processedCount = 0;
            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {
                Page page = pageOrientation.getPage();
                boolean isIgnoredAd = mFailedAdPageOrientations.contains(pageOrientation);
                // Counts as processed if the ad loaded or the orientation is in the failed set.
                // For example, with 4 required orientations, 1 loaded and 1 failed gives 2, so
                // progress 0.5 is sent and opening still waits.
                if (page.getAdID() != null && page.isAdLoaded() && !isIgnoredAd || isIgnoredAd) {
                    processedCount += 1;
                } else {
                    isReadyToBeOpened = false;
                }
            }

            // If the required list is empty, the count stays 0, no progress is sent and the issue
            // is ready at once, so the division below never sees zero.
            if (mProcessedRequiredPageOrientationsCount != processedCount) {
                mProcessedRequiredPageOrientationsCount = processedCount;
                float progress = (float) processedCount / mRequiredProcessedPageOrientations.size();
                notifyOfProgress(progress);
            }
        }
        
        if (isReadyToBeOpened) {
            issueIsReadyToBeOpened();
        }
    }

    /**
     * Reports success only after the thumbnail integrity check passes. A failing check has already
     * reported its own failure, and a cancel in between drops the result.
     */
    private void succeededWithIssueDataRepresentation(Issue issue, byte[] jsonData) {
        Assertions.assertNotMainThread();
        
        boolean assertionResult = assertIntegrity();
        if (mCancelled || !assertionResult) {
            return;
        }

        boolean hasUnprocessedAdPages = !mFailedAdPageOrientations.isEmpty();
        mDone = true;
        notifyDidSucceed(issue, jsonData, hasUnprocessedAdPages);
    }

    /**
     * NOTE: can be called from a background thread (i.e. internalExecutor)
     */
    private void didEndLoadingAd(String adIdentifier, boolean success) {
        Assertions.assertNotMainThread();

        // On success only the page flags change; the release pass below then drops those
        // orientations from the waiting list.
        if (success) {
            for (PageOrientation pageOrientation : mWaitingAdPageOrientations) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adIdentifier) && !pageOrientation.getPage().isAdLoaded()) {
                    pageOrientation.getPage().setAdLoaded(true);
                }
            }
        } else {
            // Iterates over a copy so the matching orientations can be moved to the failed set
            // while the list is modified.
            for (PageOrientation pageOrientation : (ArrayList<PageOrientation>) mWaitingAdPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adIdentifier)) {
                    Assertions.assertTrue(mWaitingAdPageOrientations.contains(pageOrientation));
                    Assertions.assertTrue(!mFailedAdPageOrientations.contains(pageOrientation));
                    mFailedAdPageOrientations.add(pageOrientation);
                    mWaitingAdPageOrientations.remove(pageOrientation);
                }
            }
        }
        
        // Each ad result can release orientations, complete readiness or finish processing, so all
        // three checks run again here.
        try {
            startProcessablePageOrientations();
            checkIsIssueReadyToBeOpened();
            checkForFinish();
        } catch (final Exception e) {
            failedWithError(e);
        }
    }
    
    /**
     * Clears mAdLoader at once so queued callbacks fail the identity check. The listener is then
     * detached and the loader cancelled on the callback thread.
     */
    private void cancelOperationsAndAdLoading() {
        final AdLoader temporaryLoader = mAdLoader;
        if (temporaryLoader != null) {
            mAdLoader = null;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    temporaryLoader.setListener(null);
                    temporaryLoader.cancel();
                }
            });
        }
    }

    private void checkForFinish() {
        Assertions.assertNotMainThread();
        if (isDone()) {
            didFinish();
        }
    }

    /**
     * True only when every ad orientation is resolved, all thumbnails and content data are
     * released, and the ad loader has finished.
     */
    private boolean isDone() {
        return mWaitingAdPageOrientations.isEmpty()
            && mWaitingPrerenderedThumbnails.isEmpty()
            && mAdsHaveBeenLoaded
            && mWaitingLinkPageOrientations.isEmpty();
    }

    /**
     * Failures are delivered like every other notification, so a cancel before delivery suppresses
     * them.
     */
    private void notifyFailedWithError(final Exception e) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorFailure(IssueProcessor.this, e);
            }
        });
    }

    private void notifyDidSucceed(final Issue issue, final byte[] jsonData, final boolean hasUnprocessedAdPages) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, jsonData, hasUnprocessedAdPages);
            }
        });
    }

    private void notifyOfProgress(final float progress) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progress);
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long totalReceivedBytes, final long totalRequiredBytes) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, totalReceivedBytes, totalRequiredBytes);
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
            }
        });
    }

    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }
    
    /**
     * Sets the flag on the issue before notifying, so the listener sees the mandatory pages marked
     * as processed.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;
        notifyIssueIsReadyToBeOpened(mIssue);
    }
    
    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
            }
        });
    }

    /**
     * Checks every non-ad page: each orientation needs thumbnails, except portrait orientations of
     * spreads that use landscape thumbnail layout. Each thumbnail needs a file path that exists in
     * the file source. The first problem reports a failure and returns false.
     */
    private boolean assertIntegrity() {
        try {
            for (Page page : mIssue.getPages()) {
                // Cancellation is checked once per page, so a long check stops early without
                // reporting anything.
                if (mCancelled) {
                    return false;
                }
                for (PageOrientation pageOrientation : page.getPageOrientations()) {
                    // The condition reduces to isAdPage(), so every ad page is skipped whether or
                    // not its ad loaded.
                    if (page.isAdPage() || (page.isAdPage() && !page.isAdLoaded())) {
                        continue;
                    }

                    if (!(page.getSpread().getShouldUseLandscapeLayoutForThumbnails() && pageOrientation.getOrientation() == Orientation.PORTRAIT) && pageOrientation.getThumbnails().isEmpty()) {
                        failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }

                    for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                        String thumbnailPath = thumbnail.getFileReference().getFilePath();
                        if (thumbnailPath == null) {
                            failedWithError(new Exception("Thumbnail doesn't have file path"));
                            return false;
                        }
                        if (mIssueFileSource == null || !mIssueFileSource.fileExists(thumbnailPath)) {
                            failedWithError(new Exception("Thumbnail file doesn't exist: " + thumbnailPath));
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("unexpected error from assertIntegrity", e);
            failedWithError(new Exception(e));
            return false;
        }

        return true;
    }
}
