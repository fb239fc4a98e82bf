package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;

/**
 * Downloads over the app's HTTP client; listeners are called on the given queue.
 */
public class FileDownloadFactory implements IFileDownloadFactory {
    private final AppdataNetworking mAppdataNetworking;
    private final RunnableQueue mCallbackQueue;

    public FileDownloadFactory(AppdataNetworking appdataNetworking, RunnableQueue callbackQueue) {
        mAppdataNetworking = appdataNetworking;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized) {
        return FileDownload.create(mAppdataNetworking.getAppdataHttpClient(), url, destinationPath, mCallbackQueue);
    }
}
