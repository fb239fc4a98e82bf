/*
 * Retries an OkHttp request that fails or times out, waiting longer before each new attempt. For
 * requests tagged with a URLDownload it also resumes the download with byte ranges. doRequest
 * adjusts the range per attempt, stores status and headers on the download, and turns a 416 into
 * null so the loop in intercept tries again one byte earlier. Progress on a partial response
 * resets the retry budget, and running out of attempts or a cancellation ends in an IOException.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class RetryInterceptor implements Interceptor {
    public static final int MAX_RETRY_COUNT = 3;

    private static Response doRequest(final Chain chain, Request request, final long alreadyHasBytes) {
        if (!(request.tag() instanceof URLDownload)) {
            return getResponse(chain, request);
        }

        URLDownload download = (URLDownload)request.tag();

        // After a 416, the range starts one byte before the download's current range begin.
        // Otherwise a resume starts at the bytes already held, but only when that count is
        // positive and a destination file is set.
        if (download.checkForFullFileInNextRetry()) {
            request = modifyRequestForRetryCheck(request, download);
        } else if (alreadyHasBytes > 0 && download.getDestinationFile() != null) {
            request = modifyRequestForResume(request, download, alreadyHasBytes);
        }

        final Response response = getResponse(chain, request);
        CallbackProcessor.updateDownloadWithResponse(download, response);

        // 416: requested range not satisfiable
        if (response != null && response.code() == 416) {
            download.setCheckForFullFileInNextRetry(true);
            response.close();
            return null;
        }

        return response;
    }

    /**
     * Every exception is logged and swallowed, so any failure, including a timeout or cancel,
     * reaches the caller as null.
     */
    private static Response getResponse(final Chain chain, final Request request) {
        try {
            return chain.proceed(request);
        }
        catch (SocketTimeoutException e) {
            Log.error("SocketTimeoutException timeout " + request.url());
        }
        catch (IOException e) {
            if ("Canceled".equals(e.getMessage())) {
                Log.error("Canceled " + request.url());
            } else {
                Log.error(e);
            }
        }
        catch (Exception e) {
            Log.error(e);
        }
        return null;
    }

    private static Request modifyRequestForResume(final Request request, final URLDownload download, final long alreadyHasBytes) {
        Request.Builder builder = request.newBuilder();
        RequestFactory.setRangeBegin(download, builder, alreadyHasBytes);
        return builder.build();
    }

    public static Request modifyRequestForRetryCheck(final Request request, final URLDownload download) {
        long rangeBegin = download.getRangeBeginValue() - 1;
        Request.Builder builder = request.newBuilder();
        RequestFactory.setRangeBegin(download, builder, rangeBegin);
        return builder.build();
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();
        Response response;
        int tryCount = 0;
        int maxRetryCount = MAX_RETRY_COUNT;
        Long alreadyHasBytes = null;

        do {
            if (tryCount > 0) {
                Log.debug("Retry count: " + tryCount);

                // With the default maximum of 3 the loop makes up to four attempts, waiting 1, 3
                // and 5 seconds before the second, third and fourth: nine seconds in all.
                int seconds = (tryCount * 2 - 1);
                try {
                    Log.debug("Waiting " + seconds + " seconds.");
                    // An interrupt only cuts the wait short; it is logged and the attempt still
                    // goes ahead.
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                    Log.error(e);
                }
            }

            tryCount++;
            long hasBytes = alreadyHasBytes != null ? alreadyHasBytes : 0;
            response = doRequest(chain, request, hasBytes);

            if (response == null && request.tag() instanceof URLDownload) {
                URLDownload download = (URLDownload)request.tag();

                if (download.isCanceled()) {
                    throw new IOException("download canceled");
                }

                if (download.getDestinationFile() != null) {
                    // The first failure takes the bytes received so far as the resume point. Later
                    // failures move it only after a 206, and if that response delivered bytes,
                    // tryCount goes back to 0, so the next attempt starts at once with a full
                    // budget.
                    if (null == alreadyHasBytes) {
                        alreadyHasBytes = download.getReceivedTotalLength();
                    } else if (download.getHttpStatusCode() == 206) {
                        alreadyHasBytes = download.getReceivedTotalLength();
                        if (download.getReceivedResponseLength() > 0) {
                            tryCount = 0;
                        }
                    }
                    download.resetResponseLengthForResume();
                }

                // A non-negative per-download limit replaces the default, read only after a failed
                // attempt; for example 0 allows no further attempts.
                if (download.getMaxRetryCount() >= 0) {
                    maxRetryCount = download.getMaxRetryCount();
                }
            }
        } while (response == null && tryCount <= maxRetryCount);

        if (response == null) {
            throw new IOException("No response received after retries");
        }

        return response;
    }
}
