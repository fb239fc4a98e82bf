/*
 * Turns the outcome of an OkHttp call into notifications for one URLDownload and then hands the
 * download back to a Listener. A failure notifies the download's completion listener with the
 * IOException. A response that arrives before cancellation counts as completion even for error
 * statuses, relying on the status code already stored by updateDownloadWithResponse. Statuses
 * above 403 can also raise an error report that names only a shortened URL.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CallbackProcessor implements Callback {
    private final URLDownload mDownload;
    private final Listener mListener;

    /**
     * Called last in both onFailure and onResponse, after the download's own listeners, but not
     * when onResponse returns early for a canceled download.
     */
    public interface Listener {
        void onDownloadCompleted(URLDownload download);
    }

    public CallbackProcessor(URLDownload download, Listener listener) {
        mDownload = download;
        mListener = listener;
    }

    private void sendErrorReport() {
        URL url = mDownload.getURL();
        // A null result means shortening failed and was already reported, so no second report is
        // sent.
        String truncated = truncatedUrl(url);
        if (truncated == null) {
            return;
        }

        Map<String, String> details = new HashMap<>();
        // The details map carries the full URL, query included, while the message text uses only
        // the shortened form.
        details.put("URL", url.toString());
        String errorMessage = "HTTP status code " + mDownload.getHttpStatusCode() + " for URL: " + truncated;
        RichieErrorReporting.sendErrorReport(errorMessage, "Error details", details);
    }

    // Keeps scheme, host and at most the first three path segments
    private static String truncatedUrl(final URL downloadUrl) {
        try {
            HttpUrl url = HttpUrl.get(downloadUrl);
            HttpUrl.Builder builder =
                    new HttpUrl.Builder().scheme(url.scheme()).host(url.host());

            int i = 0;
            for (String segment : url.encodedPathSegments()) {
                builder.addEncodedPathSegment(segment);
                if (++i >= 3) {
                    break;
                }
            }

            return builder.build().toString();
        } catch (Exception e) {
            RichieErrorReporting.sendErrorReport(e);
        }

        return null;
    }

    public static void updateDownloadWithResponse(URLDownload download, Response response) {
        // A null response leaves the download's status code, headers and ETag as they were.
        if (response == null) {
            return;
        }
        download.setHttpStatusCode(response.code());
        download.setResponseHeaders(HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()));
        download.setEtag(response.header("ETag"));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.debug("Download failed for URL: " + mDownload.getURL());
        mDownload.notifyListenerOnDownloadComplete(false, e);
        mDownload.notifyMetricsListener();
        mListener.onDownloadCompleted(mDownload);
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        if (mDownload.isCanceled()) {
            return;
        }

        Log.debug("Download completed successfully, URL: " + mDownload.getURL() +
                ", status: " + mDownload.getHttpStatusCode());

        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(true, null);

        if (mDownload.getHttpStatusCode() > 403 && !UrlDownloadQueueSettings.INSTANCE.isErrorReportingDisabled()) {
            sendErrorReport();
        }

        mListener.onDownloadCompleted(mDownload);
    }
}
