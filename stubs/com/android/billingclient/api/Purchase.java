// Stand-in for com.android.billingclient.api.Purchase (Play Billing): a purchase the billing
// stand-in holds (only a test records one).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String productId, String purchaseToken, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    /**
     * Always PURCHASED here, while the real purchase reports its actual state, which may be
     * PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Older library generation: the purchased item's id. */
    public String getSku() {
        return productId;
    }

    @Override
    public String toString() {
        return "Purchase{product=" + productId + ", token=" + purchaseToken
                + ", acknowledged=" + acknowledged + "}";
    }

    /** Older library generation: the answer of BillingClient.queryPurchases(String). */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
