/*
 * Bridges the store and ViewModel for one product detail view. When built, it queues a lookup of
 * the configured single, bundle and subscription products through mStore.post and reports them to
 * the view model. A purchase marks the view model busy and starts the store's purchase flow. The
 * answer comes back through processPurchaseForDist. Restoring queues a read of the store's
 * purchases. After dispose, queued work and store callbacks no longer reach the view model.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the offered products in the store, and runs purchases and restores for the product
 * detail view. Purchase records are handed on as they are, for the distribution service to verify.
 */
public class PurchaseManager
{
    private final Activity mActivity;
    private final ViewModel mViewModel;
    /**
     * Taken from StoreStandIn.get() once per manager. Every lookup, purchase and restore goes
     * through this instance.
     */
    private final StoreStandIn mStore = StoreStandIn.get();
    /**
     * Set by dispose and checked by every queued task and callback before it reports to the view
     * model.
     */
    private boolean mDisposed;

    public PurchaseManager(@NonNull Activity activity, @Nullable String singleProductId, @Nullable String bundleProductId,
                           @Nullable String[] subscriptionProductIds, @NonNull ViewModel viewModel)
    {
        mActivity = activity;
        mViewModel = viewModel;
        // Product lookup runs as posted work, so the view model hears of the products only after
        // the constructor returns.
        mStore.post(() -> updateProducts(singleProductId, bundleProductId, subscriptionProductIds));
    }

    private void updateProducts(String singleProductId, String bundleProductId, String[] subscriptionProductIds)
    {
        // A manager disposed before its posted lookup runs reports nothing.
        if (mDisposed) {
            return;
        }
        ViewModel.FailureReason failureReason = null;
        final InAppBillingProduct singleProduct = product(singleProductId, false);
        final InAppBillingProduct bundleProduct = product(bundleProductId, true);
        // A requested product that the store does not know counts as a failure, while a null
        // identifier just means no product of that kind. For example, with a single id of "x" and
        // no details for it, the view gets SINGLE_PRODUCT_UPDATE and no single button.
        if ((singleProductId != null && singleProduct == null) || (bundleProductId != null && bundleProduct == null)) {
            failureReason = ViewModel.FailureReason.SINGLE_PRODUCT_UPDATE;
        }
        final List<InAppBillingProduct> subscriptionProducts = new ArrayList<>();
        if (subscriptionProductIds != null) {
            for (String productId : subscriptionProductIds) {
                final InAppBillingProduct product = product(productId, false);
                if (product != null) {
                    subscriptionProducts.add(product);
                } else {
                    // This reason replaces a failure set for the single or bundle product, so only
                    // the last kind of failure reaches the view model.
                    failureReason = ViewModel.FailureReason.SUBSCRIPTION_PRODUCTS_UPDATE;
                }
            }
        }
        mViewModel.productsUpdated(singleProduct, bundleProduct, subscriptionProducts, failureReason);
    }

    private InAppBillingProduct product(String productId, boolean bundleProduct)
    {
        final String[] details = productId != null ? mStore.productDetails(productId) : null;
        // The store's details array gives the title at index 0 and the price at index 1. Missing
        // details give null.
        return details != null ? new InAppBillingProduct(productId, details[0], details[1], bundleProduct) : null;
    }

    public void purchase(@NonNull InAppBillingProduct product)
    {
        mViewModel.busy();
        final boolean started = mStore.purchase(mActivity, product.productId, (resultCode, data) -> {
            if (!mDisposed) {
                processPurchaseForDist(resultCode, data);
            }
        });
        // When the store could not even start its flow, the failure is reported with started set
        // to false, so the view shows the message for a purchase that did not start.
        if (!started) {
            mViewModel.purchaseFailed(false);
        }
    }

    /**
     * Only an OK answer that carries a purchase record is a purchase.
     */
    public void processPurchaseForDist(int resultCode, @NonNull Intent data)
    {
        final String purchaseData = data.getStringExtra(StoreStandIn.EXTRA_PURCHASE_DATA);
        // All three conditions must hold: an OK activity result, an OK store response code with -1
        // standing for a missing one, and a purchase record. Anything else is reported as a
        // failure of a started purchase.
        if (resultCode == Activity.RESULT_OK && data.getIntExtra(StoreStandIn.EXTRA_RESPONSE_CODE, -1) == StoreStandIn.RESPONSE_OK
            && purchaseData != null) {
            mViewModel.purchased(purchaseData);
        } else {
            mViewModel.purchaseFailed(true);
        }
    }

    public void restoreForDist()
    {
        mViewModel.busy();
        // The store's purchases are read in posted work, and each record is handed to the view
        // model as it is.
        mStore.post(() -> {
            if (!mDisposed) {
                mViewModel.restored(mStore.purchases());
            }
        });
    }

    public void dispose(@NonNull Activity activity)
    {
        // Only the flag changes. The activity argument is not used.
        mDisposed = true;
    }
}
