package fi.selbenix.common.urldownload;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fi.selbenix.common.Log;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request and its result: the response body goes to a destination file (resumed with a range when the
 * file already holds part of it) or to memory. Listener callbacks run on the main thread.
 */
public class URLDownload {

    public enum RequestMethod {
        GET, POST
    }

    /**
     * onCompletion comes once per run of the download: success means a response was received, whatever its
     * status code.
     */
    public interface Listener {
        default void onStart(URLDownload download) {}

        default void onReceivedResponse(URLDownload download) {}

        default void onDownloadProgress(URLDownload download) {}

        void onCompletion(URLDownload download, boolean success, Exception error);
    }

    /** Told when a run of the download has ended, whatever its result. */
    public interface MetricsListener {
        void onDownloadMetrics(URLDownload download, long durationMillis);
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    private static final long PROGRESS_INTERVAL_MILLIS = 100;

    private final URL mURL;
    private final File mDestinationFile;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mRequestHeaders = new LinkedHashMap<>();

    private RequestMethod mRequestMethod = RequestMethod.GET;
    private String mContentType;
    private byte[] mBytesToUpload;
    private int mConnectTimeout = 30_000;
    private int mReadTimeout = 30_000;
    private int mMaxRetryCount = -1;
    private Listener mListener;
    private MetricsListener mMetricsListener;

    private volatile Call mCall;
    private volatile boolean mCanceled;
    private volatile int mHttpStatusCode;
    private volatile Map<String, String> mResponseHeaders = Collections.emptyMap();
    private volatile String mEtag;
    private volatile long mRangeBeginValue;
    private volatile boolean mCheckForFullFileInNextRetry;
    private volatile long mResponseStartOffset;
    private volatile long mReceivedResponseLength;
    private volatile long mExpectedTotalContentLength = -1;
    private volatile byte[] mDownloadedBytes = new byte[0];
    private long mStartTime;

    public URLDownload(URL url, File destinationFile) {
        mURL = url;
        mDestinationFile = destinationFile;
    }

    /** Null when the text is not a URL. */
    public static URL getUrlFromString(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + url);
            return null;
        }
    }

    public URL getURL() {
        return mURL;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    void setMetricsListener(MetricsListener metricsListener) {
        mMetricsListener = metricsListener;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public void setRequestHeader(String name, String value) {
        mRequestHeaders.put(name, value);
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int connectTimeoutMillis) {
        mConnectTimeout = connectTimeoutMillis;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int readTimeoutMillis) {
        mReadTimeout = readTimeoutMillis;
    }

    /** Negative: RetryInterceptor.MAX_RETRY_COUNT applies. */
    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** The first byte asked for with a Range header, 0 when the whole body was asked for. */
    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
        mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    /** Bytes of the body received in the latest response. */
    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    /** Bytes of the whole resource held so far: with a resumed response, the part that was on disk counts too. */
    public long getReceivedTotalLength() {
        return mResponseStartOffset + mReceivedResponseLength;
    }

    /** The size of the whole resource as the response tells it, -1 when it does not. */
    public long getExpectedTotalContentLength() {
        return mExpectedTotalContentLength;
    }

    /** The response body of a memory download, or the body of an error response. */
    public byte[] getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public String getResponseAsUTF8String() {
        return new String(mDownloadedBytes, StandardCharsets.UTF_8);
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void cancel() {
        mCanceled = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    void willStart(Call call) {
        mCall = call;
        mCanceled = false;
        mStartTime = SystemClock.elapsedRealtime();
        postToListener(listener -> listener.onStart(this));
    }

    /**
     * Reads the body of the response that the network gave: to the destination file for a 200 or 206 of a file
     * download (a 206 writes from the start of its Content-Range, a 200 from the beginning), else to memory. An
     * IOException here (the connection broke mid-body) leaves what was written, so a retry can resume from it.
     */
    void receiveBody(Response response) throws IOException {
        int code = response.code();
        boolean toFile = mDestinationFile != null && (code == 200 || code == 206);
        long bodyLength = response.body() != null ? response.body().contentLength() : -1;
        mResponseStartOffset = 0;
        mReceivedResponseLength = 0;
        mExpectedTotalContentLength = bodyLength;
        if (code == 206) {
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(response.header("Content-Range")));
            mResponseStartOffset = range.matches() ? Long.parseLong(range.group(1)) : mRangeBeginValue;
            if (range.matches() && !"*".equals(range.group(3))) {
                mExpectedTotalContentLength = Long.parseLong(range.group(3));
            } else if (bodyLength >= 0) {
                mExpectedTotalContentLength = mResponseStartOffset + bodyLength;
            }
        }
        postToListener(listener -> listener.onReceivedResponse(this));

        ResponseBody body = response.body();
        if (body == null) {
            return;
        }
        try (InputStream in = body.byteStream()) {
            if (toFile) {
                File parent = mDestinationFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Could not create directory " + parent);
                }
                try (RandomAccessFile file = new RandomAccessFile(mDestinationFile, "rw")) {
                    file.setLength(mResponseStartOffset);
                    file.seek(mResponseStartOffset);
                    copy(in, new RandomAccessFileOutput(file));
                }
                mDownloadedBytes = new byte[0];
            } else {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                copy(in, bytes);
                mDownloadedBytes = bytes.toByteArray();
            }
        }
        if (code >= 200 && code < 300) {
            mCheckForFullFileInNextRetry = false;
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long lastProgress = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            mReceivedResponseLength += count;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                lastProgress = now;
                postToListener(listener -> listener.onDownloadProgress(this));
            }
        }
        postToListener(listener -> listener.onDownloadProgress(this));
    }

    public void notifyListenerOnDownloadComplete(boolean success, Exception error) {
        postToListener(listener -> listener.onCompletion(this, success, error));
    }

    public void notifyMetricsListener() {
        MetricsListener metricsListener = mMetricsListener;
        if (metricsListener != null) {
            metricsListener.onDownloadMetrics(this, SystemClock.elapsedRealtime() - mStartTime);
        }
    }

    private interface ListenerCall {
        void call(Listener listener);
    }

    /** The listener is read when the call runs on the main thread, so one set meanwhile is the one told. */
    private void postToListener(ListenerCall call) {
        mMainThreadHandler.post(() -> {
            Listener listener = mListener;
            if (listener != null) {
                call.call(listener);
            }
        });
    }

    private static class RandomAccessFileOutput extends OutputStream {
        private final RandomAccessFile mFile;

        RandomAccessFileOutput(RandomAccessFile file) {
            mFile = file;
        }

        @Override
        public void write(int b) throws IOException {
            mFile.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mFile.write(b, off, len);
        }
    }

    @Override
    public String toString() {
        return "URLDownload{" + mURL + (mDestinationFile != null ? " -> " + mDestinationFile : "") + "}";
    }
}
