package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Runs downloads over HTTP, several at a time, and reports each through the download's listener.
 */
public interface IUrlDownloadQueue {
    UrlDownloadFactory getUrlDownloadFactory();

    void queueDownload(URLDownload download);
}
