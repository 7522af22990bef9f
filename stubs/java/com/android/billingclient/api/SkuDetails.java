// Stand-in for Google Play Billing's SkuDetails (the older product details).
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getDescription() {
        return sku;
    }
}
