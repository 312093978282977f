// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play Billing, older
// generation).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
