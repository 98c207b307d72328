/*
 * Stand-in for the Google Play in-app billing helper (not served by any registry; the billing
 * service is Google Play's). It answers unpaid: an item has a price only after a test's own
 * listItem call, and is owned only after a test's own markPaid call. As the real helper does, the
 * buy flow goes through the activity's startActivityForResult and answers in handleActivityResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Map<String, SkuDetails> sListed = new HashMap<String, SkuDetails>();
    private static final Map<String, String> sPaid = new HashMap<String, String>();
    private static int sOrders = 0;

    /** A test's own call: the store lists sku at this price. */
    public static synchronized void listItem(String sku, String price, String description) {
        sListed.put(sku, new SkuDetails(sku, price, description));
    }

    /** A test's own call: sku is paid for, and stays owned until it is consumed. Returns the order id. */
    public static synchronized String markPaid(String sku) {
        String orderId = "order." + (++sOrders);
        sPaid.put(sku, orderId);
        return orderId;
    }

    /** A test's own call: nothing listed, nothing paid. */
    public static synchronized void reset() {
        sListed.clear();
        sPaid.clear();
    }

    Context mContext;
    int mRequestCode;
    String mPurchasingSku;
    String mPayload;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The key checks Google Play's signatures; the stand-in signs nothing.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Calls the listener at once with success, whereas the real helper first binds to the billing
     * service and answers only once connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        mPurchaseListener = null;
    }

    /**
     * Answers on the caller's thread before returning, whereas the real helper queries on a
     * background thread and posts the result later.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : moreSkus) {
                if (querySkuDetails && sListed.containsKey(sku)) {
                    inv.mSkuMap.put(sku, sListed.get(sku));
                }
            }
            for (Map.Entry<String, String> paid : sPaid.entrySet()) {
                inv.mPurchaseMap.put(paid.getKey(), newPurchase(paid.getKey(), paid.getValue(), ""));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String orderId;
        synchronized (IabHelper.class) {
            orderId = sPaid.get(mPurchasingSku);
        }
        if (resultCode == Activity.RESULT_OK && orderId != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    newPurchase(mPurchasingSku, orderId, mPayload));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
        }
        return true;
    }

    /**
     * Removes the paid mark and answers at once on the caller's thread, whereas the real helper
     * consumes on a background thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        synchronized (IabHelper.class) {
            sPaid.remove(purchase.mSku);
        }
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku));
    }

    private Purchase newPurchase(String sku, String orderId, String payload) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId).put("packageName", mContext.getPackageName()).put("productId", sku)
                    .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", "token." + orderId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(sku, json.toString(), "");
    }
}
