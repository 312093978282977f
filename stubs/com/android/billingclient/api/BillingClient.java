// Stand-in for com.android.billingclient.api.BillingClient (Play Billing), for both library
// generations the app uses. It answers as a store account that has bought nothing: the
// connection succeeds, every in-app product asked about is offered at one fixed price, purchase
// queries return the purchases held (none), and a purchase flow ends with USER_CANCELED (or
// ITEM_ALREADY_OWNED for an item held). Purchases are held in the app's private preferences
// "billing_stand_in"; only recordTestPurchase, which nothing in the app calls, adds one.
// Listeners are called on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** Older generation's response codes. */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Older generation's item types. */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final String STORE = "billing_stand_in";
    /**
     * Every product is offered at this one price, formatted in the device locale's currency.
     */
    private static final double PRICE = 2.49;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: records that the store account bought {@code productId}, not yet
     * acknowledged. Nothing in the app calls this.
     */
    public static void recordTestPurchase(Context context, String productId) {
        store(context).edit().putString(UUID.randomUUID().toString(), productId + "\n0").apply();
    }

    /**
     * Never contacts a store. Setup reports OK on the next main-looper turn, and isReady is false
     * until that posted task has run.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (SkuType.INAPP.equals(p.productType)) {
                details.add(new ProductDetails(p.productId, p.productType, price()));
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Older generation. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.type)) {
            for (String sku : params.skus) details.add(new SkuDetails(sku, price()));
        }
        main.post(() -> l.onSkuDetailsResponse(BillingResponseCode.OK, details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> purchases = SkuType.INAPP.equals(params.productType) ? held() : new ArrayList<>();
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /** Older generation: answers at once. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType) ? held() : new ArrayList<>();
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * No purchase screen is shown. The call returns OK, and the listener later gets USER_CANCELED
     * or ITEM_ALREADY_OWNED with a null purchase list, so a purchase never completes.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        if (params.productIds.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR, "No product");
        boolean owned = false;
        for (Purchase p : held()) owned |= params.productIds.contains(p.getSku());
        BillingResult outcome = owned
                ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                : result(BillingResponseCode.USER_CANCELED, "User canceled");
        main.post(() -> {
            if (listener != null) listener.onPurchasesUpdated(outcome, null);
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        SharedPreferences store = store(context);
        String entry = store.getString(params.purchaseToken, null);
        BillingResult outcome;
        if (entry == null) {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        } else {
            store.edit().putString(params.purchaseToken, entry.split("\n")[0] + "\n1").apply();
            outcome = result(BillingResponseCode.OK, "");
        }
        main.post(() -> l.onAcknowledgePurchaseResponse(outcome));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        SharedPreferences store = store(context);
        BillingResult outcome;
        if (store.contains(params.purchaseToken)) {
            store.edit().remove(params.purchaseToken).apply();
            outcome = result(BillingResponseCode.OK, "");
        } else {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        }
        main.post(() -> l.onConsumeResponse(outcome, params.purchaseToken));
    }

    private List<Purchase> held() {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, ?> e : store(context).getAll().entrySet()) {
            String[] parts = String.valueOf(e.getValue()).split("\n");
            purchases.add(new Purchase(parts[0], e.getKey(), "1".equals(parts[1])));
        }
        return purchases;
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String price() {
        return NumberFormat.getCurrencyInstance().format(PRICE);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here. Play Billing's build rejects a client without pending purchases enabled
         * and one without a listener, while this stub checks only the context.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            return new BillingClient(context, listener);
        }
    }
}
