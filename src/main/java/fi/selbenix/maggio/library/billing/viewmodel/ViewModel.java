package fi.selbenix.maggio.library.billing.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns what the purchase manager learns from the store into the buttons and messages of the
 * product detail view.
 */
public class ViewModel
{
    public interface Events
    {
        void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttons);

        void onBusy(boolean isBusy);

        void onAlert(FailureReason failureReason, String errorMessage);

        void onNonFatalError(FailureReason failureReason, String errorMessage);

        void onFatalError(FailureReason failureReason, String errorMessage);

        void onPurchase(String purchaseInfo);

        void onRestore(String purchaseInfo);
    }

    public enum FailureReason
    {
        SINGLE_PRODUCT_UPDATE,
        SUBSCRIPTION_PRODUCTS_UPDATE,
        PURCHASE,
        RESTORE
    }

    private final StringProvider mStringProvider;
    private final boolean mDisplayLogin;
    private final Events mEvents;

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events)
    {
        mStringProvider = stringProvider;
        mDisplayLogin = displayLogin;
        mEvents = events;
    }

    /**
     * The sign-in button comes first when asked for, then the single and bundle products, then the
     * subscriptions, and a restore button when anything can be bought. A failed product update is
     * fatal only when no button is left to show.
     */
    public void productsUpdated(@Nullable InAppBillingProduct singleProduct,
                                @Nullable InAppBillingProduct bundleProduct,
                                @NonNull List<InAppBillingProduct> subscriptionProducts,
                                @Nullable FailureReason failureReason)
    {
        mEvents.onBusy(false);
        final List<ButtonViewModel> buttons = new ArrayList<>();
        if (mDisplayLogin) {
            buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_SIGN_IN, mStringProvider.getSignInButtonTitle(), null));
        }
        for (InAppBillingProduct product : new InAppBillingProduct[] { singleProduct, bundleProduct }) {
            if (product != null) {
                buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_SINGLE_PURCHASE, mStringProvider.getSinglePurchaseButtonTitle(product), product));
            }
        }
        for (InAppBillingProduct product : subscriptionProducts) {
            buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_SUBSCRIPTION, mStringProvider.getSubscriptionProductButtonTitle(product), product));
        }
        if (buttons.size() > (mDisplayLogin ? 1 : 0)) {
            buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_RESTORE, mStringProvider.getRestoreButtonTitle(), null));
        }

        if (failureReason != null) {
            final String message = failureReason == FailureReason.SUBSCRIPTION_PRODUCTS_UPDATE ?
                mStringProvider.getSubscriptionProductUpdateFailed() : mStringProvider.getSingleProductUpdateFailed();
            if (buttons.isEmpty()) {
                mEvents.onFatalError(failureReason, message);
                return;
            }
            mEvents.onNonFatalError(failureReason, message);
        }
        mEvents.onInitialLayout(mStringProvider.getTitle(), mStringProvider.getIssueDrescription(), mStringProvider.getPurchasesDescription(), buttons);
    }

    public void busy()
    {
        mEvents.onBusy(true);
    }

    /**
     * started tells whether the store opened its purchase flow before the purchase failed.
     */
    public void purchaseFailed(boolean started)
    {
        mEvents.onBusy(false);
        mEvents.onAlert(FailureReason.PURCHASE, started ? mStringProvider.getPurchaseProcessingFailed() : mStringProvider.getStartPurchaseFailed());
    }

    public void purchased(@NonNull String purchaseInfo)
    {
        mEvents.onBusy(false);
        mEvents.onPurchase(purchaseInfo);
    }

    /**
     * Restoring that finds no purchase fails like a failed restore. Found purchases are passed on as
     * a JSON array of the store's purchase records.
     */
    public void restored(@NonNull List<String> purchases)
    {
        mEvents.onBusy(false);
        if (purchases.isEmpty()) {
            mEvents.onAlert(FailureReason.RESTORE, mStringProvider.getRestoreFailed());
        } else {
            mEvents.onRestore("[" + String.join(",", purchases) + "]");
        }
    }
}
