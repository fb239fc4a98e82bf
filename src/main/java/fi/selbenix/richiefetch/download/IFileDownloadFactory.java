package fi.selbenix.richiefetch.download;

public interface IFileDownloadFactory {
    /**
     * May return null when no download can be made for the URL.
     */
    IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized);
}
