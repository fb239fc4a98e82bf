/*
 * Builds the strings shown on a purchase view. Button titles and error messages are fetched from
 * LocaleContext by resource id, while the issue and purchases descriptions are returned as the
 * caller supplied them. The product type given at construction decides which single-purchase
 * wording is used, and getTitle joins the product name and the item name without repeating a
 * shared prefix.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StringProvider
{
    private final LocaleContext mLocaleContext;
    private final String mProductName;
    private final String mName;
    private final String mIssueDescription;
    private final String mPurchasesDescription;
    /**
     * Compared only against PRODUCT_TYPE_MAGAZINE and PRODUCT_TYPE_BOOK; any other value leads to
     * the generic single-purchase wording.
     */
    private final int mProductsType;
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    public StringProvider(LocaleContext localeContext,
                   String issueDescription,
                   String purchasesDescription,
                   String productName,
                   String name,
                   int productsType)
    {
        this.mLocaleContext = localeContext;
        this.mIssueDescription = issueDescription;
        this.mPurchasesDescription = purchasesDescription;
        this.mProductName = productName;
        this.mName = name;
        this.mProductsType = productsType;
    }

    public String getRestoreButtonTitle()
    {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getSubscriptionProductButtonTitle(
            InAppBillingProduct product)
    {
        // The format gets the product title first and the price second, so the resource's
        // placeholders must follow that order.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSinglePurchaseButtonTitle(InAppBillingProduct product)
    {
        // Bundle products skip localization and use title and price joined by one space, so title
        // "Bundle" and price "9,99" give "Bundle 9,99", whatever mProductsType is.
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        } else if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }
    }

    public String getSignInButtonTitle()
    {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getIssueDrescription()
    {
        return mIssueDescription;
    }

    /**
     * With product name "Weekly", a name of "Weekly Issue 12" is returned unchanged, while a name
     * of "Issue 12" becomes "Weekly Issue 12". When only one of the two is set, that one is
     * returned alone.
     */
    public String getTitle() {
        // Null is returned only when both parts are absent, so callers must handle a missing
        // title.
        if ((mProductName == null) && (mName == null)) {
            return null;
        }

        String title;

        if (mProductName == null) {
            title = mName;
        }
        else if (mName == null)
        {
            title = mProductName;
        } else if (mName.startsWith(mProductName)) {
            title = mName;
        } else {
            title = mProductName + " " + mName;
        }
        return title;
    }

    public String getPurchasesDescription()
    {
        return mPurchasesDescription;
    }


    /**
     * Each of the five error getters maps one failure stage (single product update, purchase
     * start, processing, subscription products, restore) to its own fixed resource.
     */
    public String getSingleProductUpdateFailed()
    {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getStartPurchaseFailed()
    {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getPurchaseProcessingFailed()
    {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getSubscriptionProductUpdateFailed()
    {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    public String getRestoreFailed()
    {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }
}
