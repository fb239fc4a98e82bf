/*
 * Loads a batch of ads into one container directory through AdManager and reports per-ad results,
 * combined byte progress and a final finished event to one Listener. Callers run
 * prepareForLoadingAds, then queueAd for each identifier, setListener, and startLoading; the state
 * checks in those methods enforce that order. startLoading registers a PersistentListener whose
 * callbacks update the AdState kept per identifier in mAdStates. Each LOADED or FAILED result
 * triggers a completion check that sends onFinished once every queued ad has reached one of those
 * states. cancel and invalidate detach the listener, and cancel also deletes loads still in
 * progress.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdInfo;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.ads.ResultCompat;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashMap;

import kotlin.Unit;

public class AdLoader {
    private final AdManager mAdManager;
    private File mContainerDir;
    /**
     * Set by startLoading and cleared only by cancel, so a loader that has finished still rejects
     * a second startLoading and any further queueAd.
     */
    private boolean mIsLoading;
    private boolean mCancelled;
    private Listener mListener;
    /**
     * Kept so that cancel and invalidate unregister the same instance from the AdManager.
     */
    private PersistentListener mPersistentListener;
    /**
     * One entry per queued identifier. Any entry also marks the loader as prepared, so
     * prepareForLoadingAds is rejected after the first queueAd.
     */
    private final HashMap<String, AdState> mAdStates = new HashMap<>();

    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        }

        mContainerDir = containerDir;
    }

    public void queueAd(String adIdentifier) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }
        // A repeated identifier throws rather than resetting the existing entry.
        if (mAdStates.get(adIdentifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }

        // New entries start UNKNOWN with no bytes and no expected size, and progress is not posted
        // while any entry is still UNKNOWN.
        AdState adState = new AdState();
        adState.setIdentifier(adIdentifier);
        adState.setDownloadedBytes(0);
        adState.setState(AdState.State.UNKNOWN);

        mAdStates.put(adIdentifier, adState);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startLoading() {
        Assertions.assertMainThread();

        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }

        mIsLoading = true;

        // Each callback drops events whose directory differs from mContainerDir or whose id is not
        // queued, then sets that ad's state. The state is overwritten by whichever event arrives
        // last, without checking the previous one.
        mPersistentListener = new PersistentListener() {
            @Override
            public void onDownloadStarted(String adUuid, File containerDir) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                Log.debug("onDownloadStarted " + adUuid);

                mAdStates.get(adUuid).setState(AdState.State.DOWNLOADING);
            }

            @Override
            public void onDownloadProgress(String adUuid, File containerDir, long downloadedBytes, long expectedBytes) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                Log.debug("onDownloadProgress " + adUuid + ": " + downloadedBytes + "/" + expectedBytes);

                AdState adState = mAdStates.get(adUuid);
                if (adState != null) {
                    adState.setDownloadedBytes(downloadedBytes);
                    // Only the first positive total is kept. Later totals for the same ad are
                    // ignored, and a zero or negative total leaves the size unset.
                    if (expectedBytes > 0 && adState.getExpectedSize() <= 0) {
                        adState.setExpectedSize(expectedBytes);
                    }
                }

                postOnDownloadProgressIfAllAdStatesAreKnown();
            }

            @Override
            public void onLoadStarted(String adUuid, File containerDir) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                AdState adState = mAdStates.get(adUuid);
                // The size is logged in whole kilobytes by integer division, so 1500000 bytes logs
                // as 1464 kB.
                Log.info("onLoadStarted " + adUuid + ", expected size " + (adState.getExpectedSize() / 1024) + " kB");

                adState.setState(AdState.State.WAITING_DOWNLOAD_START);
            }

            @Override
            public void onLocalCopyStarted(String adUuid, File containerDir) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                Log.debug("onLocalCopyStarted " + adUuid);

                mAdStates.get(adUuid).setState(AdState.State.LOCAL_COPYING);
            }

            @Override
            public void onLoaded(String adUuid, File containerDir) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                Log.info("onLoaded " + adUuid);

                AdState adState = mAdStates.get(adUuid);
                adState.setState(AdState.State.LOADED);
                // Raising downloaded bytes to the expected size makes this ad count as fully
                // downloaded in the combined progress. An ad whose size never became known stays
                // out of the totals.
                if (adState.getExpectedSize() > 0) {
                    adState.setDownloadedBytes(adState.getExpectedSize());
                }

                // The per-ad event is posted before the completion check, so the listener gets the
                // last onAdLoaded before onFinished.
                postOnAdLoaded(adUuid);
                checkForCompletion();
            }

            @Override
            public void onLoadFailed(String adUuid, File containerDir) {
                if (!mContainerDir.equals(containerDir) ||
                        mAdStates.get(adUuid) == null) {
                    return;
                }

                Log.warn("onLoadFailed " + adUuid);

                mAdStates.get(adUuid).setState(AdState.State.FAILED);

                postOnAdLoadFailed(adUuid);
                checkForCompletion();
            }
        };
        // Registered before the loop below so that events from the loads it starts reach the
        // callbacks.
        InternalAccessor.addPersistentListenerInternal(mAdManager, mPersistentListener);

        for (AdState adState : mAdStates.values()) {
            // This is only logged, and the ad is still loaded.
            if (adState.getExpectedSize() > Integer.MAX_VALUE) {
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + adState + "'.");
            }

            // An ad already present in the directory is marked LOADED and reported straight away,
            // with no lookup or download.
            if (InternalAccessor.hasLoadedAdInternal(mAdManager, adState.getIdentifier(), mContainerDir)) {
                adState.setState(AdState.State.LOADED);

                postOnAdLoaded(adState.getIdentifier());
            } else {
                // The ad's info is looked up first. On success the load starts with the returned
                // uuid and package URL, and its progress comes through the persistent listener. On
                // failure the ad is marked FAILED and reported here, since no load is started for
                // it.
                InternalAccessor.adInfoInternal(mAdManager, adState.getIdentifier(), result -> {
                    if (result instanceof ResultCompat.Success<?>) {
                        AdInfo adInfo = ((ResultCompat.Success<AdInfo>) result).getValue();
                        InternalAccessor.loadAdInternal(mAdManager, adInfo.getUuid(), adState.getIdentifier(), adInfo.getPackageUrl(), mContainerDir);
                    } else {
                        Log.error(((ResultCompat.Failure<?>) result).getException());

                        adState.setState(AdState.State.FAILED);
                        postOnAdLoadFailed(adState.getIdentifier());
                        checkForCompletion();
                    }

                    return Unit.INSTANCE;
                });
            }
        }

        // Covers the case where every ad was already loaded or none were queued. With an empty map
        // isAllDone returns true, so the listener gets progress 0 of 0 and then onFinished with
        // hadError false.
        checkForCompletion();
    }

    public void cancel() {
        Assertions.assertMainThread();

        mIsLoading = false;
        mCancelled = true;
        // With mListener null, no post method reaches the caller after this point.
        mListener = null;
        InternalAccessor.removePersistentListenerInternal(mAdManager, mPersistentListener);
        mPersistentListener = null;

        // Only ads still loading into this directory are deleted, and ads already loaded stay in
        // place.
        for (AdState adState : mAdStates.values()) {
            if (InternalAccessor.isLoadingAdInternal(mAdManager, adState.getIdentifier(), mContainerDir)) {
                InternalAccessor.deleteAdInternal(mAdManager, adState.getIdentifier(), mContainerDir);
            }
        }
    }

    /**
     * Unlike cancel, this only detaches the callbacks. Running loads continue, nothing is deleted,
     * mIsLoading is left as it is, and the main thread is not asserted.
     */
    public void invalidate() {
        mCancelled = true;
        mListener = null;
        InternalAccessor.removePersistentListenerInternal(mAdManager, mPersistentListener);
        mPersistentListener = null;
    }

    /**
     * Runs after each LOADED or FAILED event and once at the end of startLoading. When all ads
     * have reached one of those states, it sends a final progress update and then onFinished.
     */
    private void checkForCompletion() {
        if (!isAllDone()) {
            return;
        }

        postOnDownloadProgress();
        postOnFinished();
    }

    private boolean isAllDone() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() != AdState.State.LOADED ||
                    adState.getState() != AdState.State.FAILED) {
                break;
            }
        }

        // Returns false at the first ad not in LOADED or FAILED. Any other state, UNKNOWN
        // included, means loading is not done.
        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            if (state != AdState.State.LOADED &&
                    state != AdState.State.FAILED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Progress is held back while any ad is still UNKNOWN, meaning it has had no callback and was
     * neither found already loaded nor failed at lookup.
     */
    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.UNKNOWN) {
                return;
            }
        }

        postOnDownloadProgress();
    }

    /**
     * Only ads with a known positive size count. LOADED, DOWNLOADING and WAITING_DOWNLOAD_START
     * ads add their downloaded and expected bytes, while FAILED ads add their expected size to
     * both so they count as complete. LOCAL_COPYING and UNKNOWN ads are left out. For example, one
     * ad at 300 of 1000 bytes plus a failed 500-byte ad gives 800 of 1500.
     */
    private void postOnDownloadProgress() {
        long downloadedBytes = 0;
        long expectedBytes = 0;

        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            if (state == AdState.State.LOADED ||
                    state == AdState.State.DOWNLOADING ||
                    state == AdState.State.WAITING_DOWNLOAD_START) {
                if (adState.getExpectedSize() > 0) {
                    downloadedBytes += adState.getDownloadedBytes();
                    expectedBytes += adState.getExpectedSize();
                }
            } else if (state == AdState.State.FAILED) {
                if (adState.getExpectedSize() > 0) {
                    downloadedBytes += adState.getExpectedSize();
                    expectedBytes += adState.getExpectedSize();
                }
            }
        }

        if (mListener != null) {
            mListener.onDownloadProgress(AdLoader.this, downloadedBytes, expectedBytes);
        }
    }

    private void postOnFinished() {
        // hadError is true when at least one queued ad ended FAILED.
        boolean hadError = false;
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.FAILED) {
                hadError = true;
                break;
            }
        }

        if (mListener != null) {
            mListener.onFinished(AdLoader.this, hadError);
        }
    }

    private void postOnAdLoaded(String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoaded(AdLoader.this, adIdentifier);
        }
    }

    private void postOnAdLoadFailed(String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(AdLoader.this, adIdentifier);
        }
    }

    /**
     * Every callback receives the loader that sent it, and it is only sent while a listener is
     * set.
     */
    public interface Listener {
        void onDownloadProgress(AdLoader adLoader, long downloadedBytes, long expectedBytes);

        void onAdLoaded(AdLoader adLoader, String adIdentifier);

        void onAdLoadFailed(AdLoader adLoader, String adIdentifier);

        void onFinished(AdLoader adLoader, boolean hadError);
    }

    /**
     * Mutable per-ad record whose expected size stays 0 until a progress event reports a positive
     * total.
     */
    public static class AdState {
        private String mIdentifier;
        private long mDownloadedBytes;
        private long mExpectedSize;
        private State mState;

        public String getIdentifier() {
            return mIdentifier;
        }

        public State getState() {
            return mState;
        }

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public void setState(State state) {
            mState = state;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        @Override
        public String toString() {
            // Tagged with the object's identity hash in hexadecimal.
            return "AdInfo@" + Integer.toHexString(super.hashCode()) +
                "{ identifier='" + mIdentifier + "', size=" + mExpectedSize + ", state=" + mState + " }";
        }

        /**
         * LOADED and FAILED are the final states that isAllDone waits for. UNKNOWN comes from
         * queueAd, and the others are set by the listener's load-start, download-start and
         * local-copy events.
         */
        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED
        }
    }
}
