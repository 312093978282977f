// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing): what a purchase
// flow sells, given as product details (newer generation) or as an item id (older generation).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * No overview here, because the stub's code shows nothing about how the real class behaves.
 */
public final class BillingFlowParams {
    final List<String> productIds;

    private BillingFlowParams(List<String> productIds) {
        this.productIds = productIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> productIds = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            productIds.clear();
            for (ProductDetailsParams p : list) productIds.add(p.productDetails.getProductId());
            return this;
        }

        /** Older generation. */
        public Builder setSku(String sku) {
            productIds.clear();
            productIds.add(sku);
            return this;
        }

        /** Older generation. */
        public Builder setType(String type) {
            // The type is ignored here, while the older real builder stores it for the purchase
            // flow.
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(new ArrayList<>(productIds));
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) throw new NullPointerException("ProductDetails is required");
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
