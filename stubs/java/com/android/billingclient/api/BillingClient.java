/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api). Billing is a
 * store service that is not rebuilt: the real client only talks to the Play Store app, which is
 * absent here. This client answers unpaid: setup succeeds, the owned-purchases query answers
 * none, a product query answers details for the asked id and type, and launchBillingFlow answers
 * OK but no purchase arrives by itself. Only a test's own call delivers the store's answer to the
 * builder's listener (deliverPurchasesUpdated) or gives the owned-purchases query something to
 * return (setOwnedPurchases). Consume and acknowledge answer OK and are recorded. Callbacks run
 * on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** What the store holds for this user, by product type. */
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static BillingClient lastBuilt;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> launchedProductIds = new ArrayList<>();
    private final List<String> consumedTokens = new ArrayList<>();
    private final List<String> acknowledgedTokens = new ArrayList<>();
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            lastBuilt = new BillingClient(listener);
            return lastBuilt;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result()));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (ownedPurchases) {
            List<Purchase> owned = ownedPurchases.get(params.productType);
            purchases = owned == null ? new ArrayList<>() : new ArrayList<>(owned);
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(), new QueryProductDetailsResult(details)));
    }

    /** The store's purchase sheet would open here; its answer comes only from deliverPurchasesUpdated. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connected) {
            for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
                launchedProductIds.add(product.productDetails.getProductId());
            }
        }
        return result();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        consumedTokens.add(params.purchaseToken);
        mainHandler.post(() -> responseListener.onConsumeResponse(result(), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        acknowledgedTokens.add(params.purchaseToken);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result()));
    }

    private BillingResult result() {
        return connected
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store.");
    }

    // ---- A test's own calls: what the store and its user would do ----

    public static void setOwnedPurchases(String productType, List<Purchase> purchases) {
        synchronized (ownedPurchases) {
            ownedPurchases.put(productType, new ArrayList<>(purchases));
        }
    }

    public static BillingClient getLastBuilt() {
        return lastBuilt;
    }

    /** The store's answer to a purchase: purchased or pending items, a cancel, or an error. */
    public void deliverPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(responseCode, ""), purchases));
    }

    public List<String> getLaunchedProductIds() {
        return Collections.unmodifiableList(launchedProductIds);
    }

    public List<String> getConsumedTokens() {
        return Collections.unmodifiableList(consumedTokens);
    }

    public List<String> getAcknowledgedTokens() {
        return Collections.unmodifiableList(acknowledgedTokens);
    }
}
