/*
 * Holds a fixed set of catalog entry fields in memory and returns them through the CatalogEntry
 * getters, while a few getters return constant values (null or false) instead of stored data.
 * Instances travel through an Android Parcel: writeToParcel writes the fields in one fixed order
 * and the Parcel constructor reads them back in exactly that order, so the two must always change
 * together. Both constructors derive the publish Date from the publish date string through
 * DateFormatProvider, so the Date itself is never written to the parcel.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl implements Parcelable, CatalogEntry {
    /**
     * Required by Parcelable; each entry read from a parcel is rebuilt through the Parcel
     * constructor.
     */
    public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel in) {
            return new CatalogEntryTestImpl(in);
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };

    public final Uri uri;
    private final String mGuid;
    public final String encryptionIv;
    public final String processState;
    private final String mPublishDateString;
    private final String mProductTag;
    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;
    private final String mProductName;
    private final String mName;
    private final String mDescription;
    private final String mCoverImageUrl;
    private final IntSize mCoverImageSize;
    public final boolean isAvailableFree;
    /**
     * Derived from mPublishDateString in both constructors rather than passed in or parcelled, so
     * it always follows the stored string.
     */
    private final Date mPublishDate;

    public CatalogEntryTestImpl(final Uri uri, final String guid, final String encryptionIv, final String processState, final String publishDateString, final String productTag, final String singleProductIdentifier,
                                final String bundleProductIdentifier, final String[] subscriptionProductIdentifiers, final String purchasesDescription, final String productName, final String name,
                                final String description, final String coverImageUrl,
                                final IntSize coverImageSize, final boolean isAvailableFree) {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDateString;
        mProductTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;
        // Parsed once here, after the string field is set, so getPublishDate returns the cached
        // Date without parsing on each call.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(publishDateString);
    }

    @Override
    public String getBundleProductIdentifier() {
        return bundleProductIdentifier;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True as soon as any one of the three identifiers is non-null; an empty subscription
        // array still counts, so single null, bundle null and subscriptions of length 0 gives
        // true.
        return this.singleProductIdentifier != null ||
                this.bundleProductIdentifier != null ||
                this.subscriptionProductIdentifiers != null;
    }

    @Override
    public Date getDownloadDate() {
        // No download date is tracked here, so callers always get null and must handle it.
        return null;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public String getPurchasesDescription() {
        return purchasesDescription;
    }

    @Override
    public String getSingleProductIdentifier() {
        return singleProductIdentifier;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return subscriptionProductIdentifiers;
    }

    @Override
    public UUID getUuid() {
        // Parsed on every call; UUID.fromString throws IllegalArgumentException for a guid not in
        // UUID form and NullPointerException for a null guid.
        return UUID.fromString(mGuid);
    }

    @Override
    public String getOrganizationTag() {
        return null;
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    @Override
    public boolean isOnDisk() {
        // Always false; the entry never reports local content.
        return false;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        // Always false regardless of the stored fields.
        return false;
    }

    @Override
    public String toString() {
        // isAvailableFree and the parsed Date are not included in this text.
        return "CatalogEntryTestImpl{" +
                "uri=" + uri +
                ", guid='" + mGuid + '\'' +
                ", encryptionIv='" + encryptionIv + '\'' +
                ", processState='" + processState + '\'' +
                ", publishDate='" + mPublishDateString + '\'' +
                ", productTag='" + mProductTag + '\'' +
                ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers) +
                ", purchasesDescription='" + purchasesDescription + '\'' +
                ", productName='" + mProductName + '\'' +
                ", name='" + mName + '\'' +
                ", description='" + mDescription + '\'' +
                ", coverImageUrl='" + mCoverImageUrl + '\'' +
                ", coverImageSize=" + mCoverImageSize +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag with the value, so a null Uri also round-trips; every
        // write below must keep the same order as the reads in the Parcel constructor.
        dest.writeValue(this.uri);
        dest.writeString(this.mGuid);
        dest.writeString(this.encryptionIv);
        dest.writeString(this.processState);
        dest.writeString(this.mPublishDateString);
        dest.writeString(this.mProductTag);
        dest.writeString(this.singleProductIdentifier);
        dest.writeString(this.bundleProductIdentifier);
        // writeStringArray stores a null array as length -1, and createStringArray turns that back
        // into null, so a missing subscription list stays null after the round trip.
        dest.writeStringArray(this.subscriptionProductIdentifiers);
        dest.writeString(this.purchasesDescription);
        dest.writeString(this.mProductName);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mCoverImageUrl);
        // Written with writeValue, so the IntSize must be a type the Parcel can serialise
        // generically; it is read back with readValue and cast.
        dest.writeValue(this.mCoverImageSize);
        // The boolean is encoded as one byte, 1 or 0, and decoded as any non-zero byte meaning
        // true.
        dest.writeByte(this.isAvailableFree ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields strictly in the order writeToParcel wrote them; a mismatch would shift every
     * later field.
     */
    public CatalogEntryTestImpl(Parcel in) {
        // The Uri class loader is passed so readValue can resolve the Parcelable type it finds in
        // the tag.
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.mGuid = in.readString();
        this.encryptionIv = in.readString();
        this.processState = in.readString();
        this.mPublishDateString = in.readString();
        this.mProductTag = in.readString();
        this.singleProductIdentifier = in.readString();
        this.bundleProductIdentifier = in.readString();
        this.subscriptionProductIdentifiers = in.createStringArray();
        this.purchasesDescription = in.readString();
        this.mProductName = in.readString();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mCoverImageUrl = in.readString();
        this.mCoverImageSize = (IntSize) in.readValue(fi.selbenix.common.IntSize.class.getClassLoader());
        this.isAvailableFree = in.readByte() != 0;
        // Recomputed from the string just read, matching what the other constructor does.
        this.mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(this.mPublishDateString);
    }
}
