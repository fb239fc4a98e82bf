/*
 * Gson model for the in-app purchase products attached to a RemoteIssue: a single product, a
 * bundle, a description and a list of subscription products.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    public static class SubscriptionProduct {

        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;

        @SerializedName("product_tags")
        public String[] productTags;

        public static boolean isConsumableProduct(String productIdentifier) {
            // A product counts as consumable only when its identifier ends in ".d24h", compared
            // case-sensitively.
            return productIdentifier.endsWith(".d24h");
        }

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }
    }

    @SerializedName("single_product_id")
    public String singleProductIdentifier;
    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("purchases_description")
    public String purchasesDescription;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    public String getSubscriptionProductIdentifiersCsv() {
        // No array gives null and an empty array an empty string. Identifiers are joined with bare
        // commas, so "a" and "b" give "a,b", and a null identifier appears as the text null.
        if (subscriptionProducts == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subscriptionProducts.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(subscriptionProducts[i].identifier);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Only the single and bundle product fields are printed.
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + '\'' +
                '}';
    }
}
