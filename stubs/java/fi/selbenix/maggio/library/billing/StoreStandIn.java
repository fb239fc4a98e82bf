package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt. It lists the products of its
 * own data file (stubs/data/store-products.json) and answers unpaid: a purchase ends without a
 * purchase record and restoring finds nothing. Only a test's own call to setPaymentsAccepted(true)
 * lets a purchase go through. Answers come on the main thread, as the store's do.
 */
public final class StoreStandIn
{
    public interface ResultListener
    {
        void onResult(int resultCode, Intent data);
    }

    public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_PAYMENT_DECLINED = 6;

    private static final StoreStandIn INSTANCE = new StoreStandIn();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mPurchases = new ArrayList<>();
    private boolean mPaymentsAccepted;

    public static StoreStandIn get()
    {
        return INSTANCE;
    }

    /** For tests only: whether a purchase is paid. */
    public static void setPaymentsAccepted(boolean accepted)
    {
        INSTANCE.mPaymentsAccepted = accepted;
        INSTANCE.mPurchases.clear();
    }

    /** The store's title and price of the product, or null for a product the store does not sell. */
    public String[] productDetails(String productId)
    {
        try {
            final JSONArray products = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/store-products.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                final JSONObject product = products.getJSONObject(i);
                if (product.getString("id").equals(productId)) {
                    return new String[] { product.getString("title"), product.getString("price") };
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void post(Runnable runnable)
    {
        mHandler.post(runnable);
    }

    /** Returns false when the store does not sell the product; else the result follows. */
    public boolean purchase(Activity activity, String productId, ResultListener listener)
    {
        if (productDetails(productId) == null) {
            return false;
        }
        final Intent data = new Intent();
        if (mPaymentsAccepted) {
            try {
                final String purchase = new JSONObject().put("productId", productId).put("orderId", "order-" + (mPurchases.size() + 1)).toString();
                mPurchases.add(purchase);
                data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_OK).putExtra(EXTRA_PURCHASE_DATA, purchase);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_PAYMENT_DECLINED);
        }
        mHandler.post(() -> listener.onResult(Activity.RESULT_OK, data));
        return true;
    }

    /** The purchase records the store keeps for this user. */
    public List<String> purchases()
    {
        return new ArrayList<>(mPurchases);
    }
}
