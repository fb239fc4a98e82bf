/*
 * Describes one button of the product detail view as a plain value with a type, a title and an
 * optional product. The constructor is package-private, so buttons are made only inside this
 * package, where ViewModel builds them. Sign-in and restore buttons carry no product, and bundle
 * products use the single-purchase type.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

/**
 * One button of the product detail view: its type, title and, for purchase buttons, the product.
 */
public class ButtonViewModel
{
    /**
     * The type constants are compared by value, so each one must stay distinct.
     */
    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_RESTORE = 1;
    public static final int TYPE_SINGLE_PURCHASE = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    private final int mType;
    private final String mTitle;
    private final InAppBillingProduct mProduct;

    ButtonViewModel(int type, String title, InAppBillingProduct product)
    {
        mType = type;
        mTitle = title;
        mProduct = product;
    }

    public int getType()
    {
        return mType;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public InAppBillingProduct getProduct()
    {
        // Null for sign-in and restore buttons.
        return mProduct;
    }
}
