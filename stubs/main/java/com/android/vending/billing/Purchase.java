/*
 * Stand-in for the Google Play billing helper's Purchase (not served by any registry).
 * One order: its purchase data as JSON and its signature.
 */
package com.android.vending.billing;

public class Purchase {
    String mSku;
    String mOriginalJson;
    String mSignature;

    Purchase(String sku, String originalJson, String signature) {
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
