/*
 * Answers every CatalogEntry question straight from one parsed issue-list record, caching nothing.
 * Purchase fields read through the optional iapProducts object and are null when it is absent.
 * Disk state comes from the modification time of the processed issue file, so isOnDisk and
 * isReadyToBePreparedForPresentation follow getDownloadDate and change as soon as that file
 * appears or is removed.
 */
package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.service.IssueDownloader;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * A catalog entry for an issue of the issue list. Whether it is on the device is asked of the
 * issue downloader each time.
 */
public class RemoteCatalogEntry implements CatalogEntry {
    private final RemoteIssue mRemoteIssue;

    public RemoteCatalogEntry(RemoteIssue remoteIssue) {
        mRemoteIssue = remoteIssue;
    }

    public RemoteIssue getRemoteIssue() {
        return mRemoteIssue;
    }

    @Override
    public String getBundleProductIdentifier() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.bundleProduct : null;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True when any of the three purchase identifiers is set; an empty subscription CSV gives
        // an empty array, which is not null and so still counts.
        return getSingleProductIdentifier() != null || getBundleProductIdentifier() != null || getSubscriptionProductIdentifiers() != null;
    }

    @Override
    public Date getDownloadDate() {
        // The file's lastModified is taken as the download time; a null file or one not yet
        // written gives null, which isOnDisk reads as not on the device.
        File issueJson = IssueDownloader.INSTANCE.processedIssueFile(mRemoteIssue.guid);
        return issueJson != null && issueJson.exists() ? new Date(issueJson.lastModified()) : null;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mRemoteIssue.coverImageSize;
    }

    @Override
    public String getCoverImageUrl() {
        return mRemoteIssue.coverImageUrl;
    }

    @Override
    public String getDescription() {
        return mRemoteIssue.description;
    }

    @Override
    public String getGuid() {
        return mRemoteIssue.guid;
    }

    @Override
    public String getName() {
        return mRemoteIssue.name;
    }

    @Override
    public String getProductName() {
        return mRemoteIssue.productName;
    }

    @Override
    public String getProductTag() {
        return mRemoteIssue.productTag;
    }

    @Override
    public Date getPublishDate() {
        // The raw string is parsed again on each call, while getPublishDateString hands it back
        // unparsed.
        return mRemoteIssue.publishedAt != null ? DateFormatProvider.INSTANCE.parseWithTimeZone(mRemoteIssue.publishedAt) : null;
    }

    @Override
    public String getPublishDateString() {
        return mRemoteIssue.publishedAt;
    }

    @Override
    public String getPurchasesDescription() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.purchasesDescription : null;
    }

    @Override
    public String getSingleProductIdentifier() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.singleProductIdentifier : null;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        String csv = mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.getSubscriptionProductIdentifiersCsv() : null;
        // Null CSV stays null, "" gives an empty array rather than one empty string, and "a,b"
        // gives ["a","b"]; items are not trimmed, so "a, b" keeps the leading space.
        return csv != null ? (csv.isEmpty() ? new String[0] : csv.split(",")) : null;
    }

    @Override
    public UUID getUuid() {
        return mRemoteIssue.getUuid();
    }

    @Override
    public String getOrganizationTag() {
        return mRemoteIssue.organizationTag;
    }

    @Override
    public boolean isAvailableFree() {
        return mRemoteIssue.isAvailableFree;
    }

    @Override
    public boolean isOnDisk() {
        return getDownloadDate() != null;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        // Any entry whose processed file exists counts as ready; no other state is checked.
        return isOnDisk();
    }

    @Override
    public String toString() {
        return "RemoteCatalogEntry{" + mRemoteIssue + '}';
    }
}
