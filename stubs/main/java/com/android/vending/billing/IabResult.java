/*
 * Stand-in for the Google Play billing helper's IabResult (not served by any registry).
 * A billing response code with its message.
 */
package com.android.vending.billing;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        // Prints the raw code, not the helper's response description.
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
