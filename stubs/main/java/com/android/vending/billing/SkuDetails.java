/*
 * Stand-in for the Google Play billing helper's SkuDetails (not served by any registry).
 * What the store lists for one item.
 */
package com.android.vending.billing;

public class SkuDetails {
    String mSku;
    String mPrice;
    String mDescription;

    SkuDetails(String sku, String price, String description) {
        mSku = sku;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }
}
