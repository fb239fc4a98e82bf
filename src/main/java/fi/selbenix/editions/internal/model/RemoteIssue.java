/*
 * Gson model of one issue as described by the server. It holds identity, product and organization
 * tags, publication state and timestamps kept as strings, cover image details, purchase products,
 * and a single Variant describing the downloadable archive and its metadata.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

public class RemoteIssue {
    /**
     * Describes one package of the issue: archive and metadata URLs with their sizes, the iv, key,
     * sourceIv and sourceHash strings, and the source size. These fields have no SerializedName,
     * so JSON keys must match the Java names unless the Gson instance applies a naming policy.
     */
    public static class Variant {
        public String name;

        public long archiveSize;

        public String archiveUrl;

        public String iv;
        public String key;

        public String sourceIv;

        public long metadataSize;

        public String metadataUrl;

        public String sourceHash;

        public long sourceSize;

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }

        public Variant() {
        }

        // Copy constructor
        public Variant(Variant other) {
            name = other.name;
            archiveSize = other.archiveSize;
            archiveUrl = other.archiveUrl;
            iv = other.iv;
            key = other.key;
            sourceIv = other.sourceIv;
            metadataSize = other.metadataSize;
            metadataUrl = other.metadataUrl;
            sourceHash = other.sourceHash;
            sourceSize = other.sourceSize;
        }
    }

    public int id;

    public String guid;
    /**
     * Parsed on each call; a guid not in UUID form makes UUID.fromString throw
     * IllegalArgumentException, and a null guid throws as well.
     */
    public UUID getUuid() {
        return UUID.fromString(guid);
    }

    public String name;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("organization_tag")
    public String organizationTag;

    @SerializedName("product_tag")
    public String productTag;

    /**
     * When the key is absent this primitive keeps its default false; the same holds for
     * isAvailableFree, while id and the version numbers stay 0.
     */
    @SerializedName("published")
    public boolean isPublished;

    public IntSize coverImageSize;

    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    public String coverImageUrl;

    public Variant variant;
    public int metadataVersion;
    public int packageVersion;

    @SerializedName("is_available_free")
    public boolean isAvailableFree;

    @Override
    public String toString() {
        // Lists most fields but leaves out organizationTag and isAvailableFree, and wraps
        // coverImageSize in quotes like the string fields.
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }
}
