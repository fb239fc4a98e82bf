package fi.selbenix.richiefetch.download;

/**
 * One file fetched to the path it was made for.
 */
public interface IFileDownload {

    interface Listener {
        void onComplete(boolean success);
    }

    String getDestinationPath();

    void start(Listener listener);

    /**
     * After this the listener is not called.
     */
    void cancel();
}
