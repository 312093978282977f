// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing). The app
// has listeners of two library generations: the newer onPurchasesUpdated(BillingResult, List)
// and the older onPurchasesUpdated(int, List); the first hands on to the second, so either can
// be overridden.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    default void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    default void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    }
}
