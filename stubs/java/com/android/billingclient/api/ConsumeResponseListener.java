/*
 * Stand-in for the Play Billing client library (see BillingClient in this folder).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
