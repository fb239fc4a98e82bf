package fi.selbenix.maggio.library.billing;

/**
 * A product as the store lists it: its identifier, title and formatted price. A bundle is bought
 * once like a single issue but shows its own title on the button.
 */
public class InAppBillingProduct
{
    public final String productId;
    public final String title;
    public final String price;
    private final boolean mBundleProduct;

    public InAppBillingProduct(String productId, String title, String price, boolean bundleProduct)
    {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.mBundleProduct = bundleProduct;
    }

    public boolean isBundleProduct()
    {
        return mBundleProduct;
    }
}
