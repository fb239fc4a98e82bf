package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.IntSize;

import java.util.Date;
import java.util.UUID;

/**
 * An issue that the library lists: its description from the issue list, and whether a copy of it
 * is on this device.
 */
public interface CatalogEntry {
    String getBundleProductIdentifier();

    boolean getContainsIapProducts();

    /** When the issue was downloaded, or null when it is not on the device. */
    Date getDownloadDate();

    IntSize getCoverImageSize();

    String getCoverImageUrl();

    String getDescription();

    String getGuid();

    String getName();

    String getProductName();

    String getProductTag();

    Date getPublishDate();

    String getPublishDateString();

    String getPurchasesDescription();

    String getSingleProductIdentifier();

    String[] getSubscriptionProductIdentifiers();

    UUID getUuid();

    String getOrganizationTag();

    boolean isAvailableFree();

    boolean isOnDisk();

    /** True when the issue is downloaded and processed, so it can be opened in the reader. */
    boolean isReadyToBePreparedForPresentation();
}
