package fi.selbenix.richiefetch.download;

/**
 * Makes the download of one file that a manifest lists, with the hash and size the manifest gives.
 */
public interface IManifestFileDownloadFactory {
    IFileDownload getFileDownload(String url, String expectedHash, long expectedSize, String destinationPath, boolean prioritized);
}
