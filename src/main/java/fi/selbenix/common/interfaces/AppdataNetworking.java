package fi.selbenix.common.interfaces;

import okhttp3.OkHttpClient;

/**
 * The app's networking: makes and runs downloads, and lends its HTTP client (with its cookies and retries) to
 * code that makes its own calls.
 */
public interface AppdataNetworking extends IUrlDownloadQueue, UrlDownloadFactory {
    OkHttpClient getAppdataHttpClient();

    /** When on, each finished download's URL, status, size and time are logged. */
    void setSendNetworkAnalytics(boolean sendNetworkAnalytics);
}
