package fi.selbenix.common.urldownload;

import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs downloads through OkHttp on threads named after the queue. All queues of the process share one client:
 * its connections, the cookies of CookieInterceptor and the retries (with resume) of RetryInterceptor.
 * Downloads are made by the factory given, or by the queue itself.
 */
public class URLDownloadQueue implements AppdataNetworking {
    private static OkHttpClient sSharedClient;
    private static Context sSharedClientContext;

    private final String mName;
    private final UrlDownloadFactory mFactory;
    private final OkHttpClient mClient;
    private volatile boolean mSendNetworkAnalytics;

    public URLDownloadQueue(String name, Context context) {
        this(name, context, null);
    }

    public URLDownloadQueue(String name, Context context, UrlDownloadFactory factory) {
        mName = name;
        mFactory = factory;
        AtomicInteger threadNumber = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, name + " " + threadNumber.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        mClient = sharedClient(context).newBuilder().dispatcher(new Dispatcher(executor)).build();
    }

    /** One client per application (a test's new application gets its own, with its own cookie storage). */
    private static synchronized OkHttpClient sharedClient(Context context) {
        if (sSharedClient == null || sSharedClientContext != context.getApplicationContext()) {
            sSharedClientContext = context.getApplicationContext();
            sSharedClient = new OkHttpClient.Builder()
                    .addInterceptor(new RetryInterceptor())
                    .addInterceptor(URLDownloadQueue::receiveBody)
                    // Innermost: it adds and stores the cookies of each try, retries included.
                    .addInterceptor(new CookieInterceptor(context.getApplicationContext()))
                    .build();
        }
        return sSharedClient;
    }

    /**
     * Reads the body of a download's response inside RetryInterceptor, so that a connection lost mid-body fails
     * the try and RetryInterceptor resumes. The response goes on with its body already read.
     */
    private static Response receiveBody(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!(request.tag() instanceof URLDownload)) {
            return response;
        }
        URLDownload download = (URLDownload) request.tag();
        CallbackProcessor.updateDownloadWithResponse(download, response);
        try {
            download.receiveBody(response);
        } finally {
            response.close();
        }
        ResponseBody body = ResponseBody.create(download.getDownloadedBytes(),
                response.body() != null ? response.body().contentType() : null);
        return response.newBuilder().body(body).build();
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return mFactory != null ? mFactory : this;
    }

    @Override
    public URLDownload downloadToFile(URL url, File destinationFile) {
        return mFactory != null ? mFactory.downloadToFile(url, destinationFile) : new URLDownload(url, destinationFile);
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        return mFactory != null ? mFactory.downloadToMemory(url) : new URLDownload(url, null);
    }

    @Override
    public OkHttpClient getAppdataHttpClient() {
        return mClient;
    }

    @Override
    public void setSendNetworkAnalytics(boolean sendNetworkAnalytics) {
        mSendNetworkAnalytics = sendNetworkAnalytics;
    }

    @Override
    public void queueDownload(URLDownload download) {
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(download.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(download.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(RequestFactory.createRequest(download));
        download.setMetricsListener((finished, durationMillis) -> {
            if (mSendNetworkAnalytics) {
                Log.info("Network analytics [" + mName + "]: " + finished.getURL() + " status " +
                        finished.getHttpStatusCode() + ", " + finished.getReceivedResponseLength() + " bytes in " +
                        durationMillis + " ms");
            }
        });
        download.willStart(call);
        call.enqueue(new CallbackProcessor(download, finished -> Log.debug("Finished in queue " + mName + ": " + finished)));
    }
}
