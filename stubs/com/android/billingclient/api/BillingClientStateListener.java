// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing). The app
// has listeners of two library generations: the newer onBillingSetupFinished(BillingResult) and
// the older onBillingSetupFinished(int); the first hands on to the second, so either can be
// overridden.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    default void onBillingSetupFinished(BillingResult billingResult) {
        onBillingSetupFinished(billingResult.getResponseCode());
    }

    default void onBillingSetupFinished(int responseCode) {
    }

    void onBillingServiceDisconnected();
}
