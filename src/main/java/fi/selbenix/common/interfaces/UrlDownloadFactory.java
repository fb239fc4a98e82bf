package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

/**
 * Makes downloads that are not started yet: configure one, then hand it to an IUrlDownloadQueue.
 */
public interface UrlDownloadFactory {
    /** The body of a 200 or 206 response goes to the file; a 206 resumes the file at its range. */
    URLDownload downloadToFile(URL url, File destinationFile);

    /** The body is kept in memory, see URLDownload.getDownloadedBytes(). */
    URLDownload downloadToMemory(URL url);
}
