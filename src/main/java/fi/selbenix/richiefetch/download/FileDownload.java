package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET of one URL whose body is written to the destination file. Any status but 2xx fails.
 */
class FileDownload implements IFileDownload {
    private final OkHttpClient mClient;
    private final HttpUrl mUrl;
    private final String mDestinationPath;
    private final RunnableQueue mCallbackQueue;
    private volatile Call mCall;
    private volatile boolean mCancelled;

    private FileDownload(OkHttpClient client, HttpUrl url, String destinationPath, RunnableQueue callbackQueue) {
        mClient = client;
        mUrl = url;
        mDestinationPath = destinationPath;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Null for a URL that is not http or https.
     */
    static FileDownload create(OkHttpClient client, String url, String destinationPath, RunnableQueue callbackQueue) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.warn("Not a downloadable URL: " + url);
            return null;
        }
        return new FileDownload(client, httpUrl, destinationPath, callbackQueue);
    }

    @Override
    public String getDestinationPath() {
        return mDestinationPath;
    }

    @Override
    public void start(Listener listener) {
        mCall = mClient.newCall(new Request.Builder().url(mUrl).build());
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.warn("Download failed: " + mUrl, e);
                finish(listener, false);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                boolean success = false;
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        writeBody(r);
                        success = true;
                    } else {
                        Log.warn("Download of " + mUrl + " failed with HTTP status " + r.code());
                    }
                } catch (IOException e) {
                    Log.warn("Download failed: " + mUrl, e);
                }
                finish(listener, success);
            }
        });
    }

    private void writeBody(Response response) throws IOException {
        File destination = new File(mDestinationPath);
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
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
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }
}
