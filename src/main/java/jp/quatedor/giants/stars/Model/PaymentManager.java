/*
 * Runs one-time and subscription purchases through the billing library and reports each outcome to
 * the rest of the app as local broadcasts. initBilling must run first: it builds and connects the
 * client, then sends every owned purchase of both product types through handlePurchase.
 * paymentWithProductId looks up one product and opens the purchase screen, and its result comes
 * back through the same update listener. Each completed purchase is posted to the payment server
 * by BillingVerifyReceiptTask2 on a background thread. When the server returns status 1, the main
 * thread broadcasts success and then consumes one-time items or acknowledges subscriptions.
 */
package jp.quatedor.giants.stars.Model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.R;
import jp.quatedor.giants.stars.Util.HttpConfig;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;
import org.riversun.okhttp3.OkHttp3CookieHelper;

public class PaymentManager {
    /**
     * Receivers of the failure broadcast get the ordinal, not the name, so reordering or inserting
     * constants changes the numbers they see: ReceiptValidationFail is 0, OtherFail 1, Cancelled
     * 2, ParentalApproval 3 and NotNetworkConnected 4.
     */
    public enum PaymentFailStatus {
        ReceiptValidationFail, OtherFail, Cancelled,
        ParentalApproval, NotNetworkConnected,
        AlreadyPurchased,
    }


    /**
     * Listeners must register for these exact action strings. The start broadcast carries no
     * extras, the success broadcast carries "nextUrl" and sometimes "inapp", and the failure
     * broadcast carries an int "status".
     */
    public static final String DidStartPaymentNotification =
            "PaymentManagerDidStartPaymentNotification";

    public static final String DidSuccessPaymentNotification =
            "PaymentManagerDidSuccessPaymentNotification";

    public static final String DidFailurePaymentNotification =
            "PaymentManagerDidFailurePaymentNotification";

    /**
     * Read from string resources when the class loads, so the application instance must already
     * exist by then. Any product id containing this substring is treated as a subscription, and
     * every other id as a one-time item.
     */
    public static final String SUBS_PRODUCT_ID_PATTERN =
            CCApplication.getInstance().getString(R.string.SUBS_PRODUCT_ID_PATTERN);

    /**
     * Shared by every method. It is null before initBilling and after endTransactionObserver, and
     * in that state paymentWithProductId reports OtherFail without querying anything.
     */
    private BillingClient mBillingClient;
    /**
     * Set by initBilling and cleared by endTransactionObserver. The purchase screen is launched
     * with the activity passed to paymentWithProductId, not with this one.
     */
    private Activity mActivity;
    /**
     * Created eagerly, and the private constructor keeps it the only instance. The static
     * verification task reaches the broadcast helpers through getInstance.
     */
    private static PaymentManager singleton = new PaymentManager();
    /**
     * Holds the id of the purchase in progress. It is set when paymentWithProductId starts a
     * purchase and cleared by startTransactionObserver and by every success or failure broadcast.
     */
    private String currentSkuId;

    private PaymentManager() {
    }

    public static PaymentManager getInstance() {
        return singleton;
    }

    /**
     * Must run before paymentWithProductId. Setup is asynchronous, so this returns before the
     * connection is ready; a purchase started too early can fail inside the library and be
     * reported as OtherFail.
     */
    public void initBilling(Activity f_activity){
        mActivity = f_activity;
        // Establish connection to billing client
        // inapp購入と定期購読のすべての購入を聞く
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                Log.d("cc", "onPurchasesUpdated");
                // OK with a list sends each purchase to handlePurchase. OK without a list is only
                // logged, so listeners get neither success nor failure. USER_CANCELED becomes
                // Cancelled, and any other code becomes OtherFail.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    Log.d("cc", "onPurchasesUpdated: OK");
                    Log.d("cc", "handlePurchase: purchases[" + String.valueOf(purchases.size()) + "]");
                    int i = 0;
                    for (Purchase purchase : purchases) {
                        Log.d("cc", "handlePurchase: #" + String.valueOf(i));
                        handlePurchase(purchase);
                        i++;
                    }
                    Log.d("cc", "handlePurchase: END");
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases == null) {
                    Log.d("cc", "onPurchasesUpdated: OK, purchases == null");
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.d("cc", "onPurchasesUpdated: USER_CANCELED");
                    _postFailurePaymentNotification(PaymentFailStatus.Cancelled);
                }
                else {
                    Log.d("cc", "onPurchasesUpdated: OTHER " + String.valueOf(billingResult.getResponseCode()));
                    Log.d("cc", "DebugMessage: " + billingResult.getDebugMessage());
                    _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                }
            }
        };

        // Pending one-time purchases are allowed. Such a purchase first reaches handlePurchase in
        // the PENDING state, which broadcasts ParentalApproval, and only reaches verification when
        // it later arrives as PURCHASED.
        mBillingClient = BillingClient.newBuilder(f_activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(purchasesUpdatedListener).build();
        // The anonymous listeners capture this final local, so the queries use the client built
        // here even if mBillingClient is later replaced or set to null.
        final BillingClient billingClient = mBillingClient;
        // Purchases are queried only after setup reports OK. A failed setup or a later disconnect
        // is only logged and not retried, so the app must call initBilling again to reconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("cc", "onBillingSetupFinished");
                    // 既存の購入(inapp / subs)を問い合わせて処理する
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                     @NonNull List<Purchase> purchases) {
                                    Log.d("cc", "onQueryPurchasesResponse");
                                    // Owned one-time items that were never consumed, such as ones
                                    // whose consume failed, show up here and are verified and
                                    // broadcast again on every initBilling. A failed query
                                    // broadcasts Cancelled or OtherFail even though the user
                                    // started nothing.
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchases != null) {
                                        Log.d("cc", "onQueryPurchasesResponse: OK");
                                        Log.d("cc", "handlePurchase: purchases[" + String.valueOf(purchases.size()) + "]");
                                        int i = 0;
                                        for (Purchase purchase : purchases) {
                                            Log.d("cc", "handlePurchase: #" + String.valueOf(i));
                                            handlePurchase(purchase);
                                            i++;
                                        }
                                        Log.d("cc", "handlePurchase: END");
                                    }
                                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchases == null) {
                                        Log.d("cc", "onQueryPurchasesResponse: OK, purchases == null");
                                    }
                                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                        Log.d("cc", "onQueryPurchasesResponse: USER_CANCELED");
                                        _postFailurePaymentNotification(PaymentFailStatus.Cancelled);
                                    }
                                    else {
                                        Log.d("cc", "onQueryPurchasesResponse: OTHER " + String.valueOf(billingResult.getResponseCode()));
                                        Log.d("cc", "DebugMessage: " + billingResult.getDebugMessage());
                                        _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                                    }
                                }
                            });
                    // Active subscriptions stay in this list, so each initBilling verifies them
                    // again and may broadcast success without a new purchase. Acknowledgement is
                    // skipped later for any subscription already acknowledged.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                     @NonNull List<Purchase> purchases) {
                                    Log.d("cc", "onQueryPurchasesResponse");
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchases != null) {
                                        Log.d("cc", "onQueryPurchasesResponse: OK");
                                        Log.d("cc", "handlePurchase: purchases[" + String.valueOf(purchases.size()) + "]");
                                        int i = 0;
                                        for (Purchase purchase : purchases) {
                                            Log.d("cc", "handlePurchase: #" + String.valueOf(i));
                                            handlePurchase(purchase);
                                            i++;
                                        }
                                        Log.d("cc", "handlePurchase: END");
                                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchases == null) {
                                        Log.d("cc", "onQueryPurchasesResponse: OK, purchases == null");
                                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                        Log.d("cc", "onQueryPurchasesResponse: USER_CANCELED");
                                        _postFailurePaymentNotification(PaymentFailStatus.Cancelled);
                                    } else {
                                        Log.d("cc", "onQueryPurchasesResponse: OTHER " + String.valueOf(billingResult.getResponseCode()));
                                        Log.d("cc", "DebugMessage: " + billingResult.getDebugMessage());
                                        _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                                    }
                                }
                            });
                } else{
                    Log.d("cc", "onBillingSetupFinished: NG");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("cc", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Replaces the client without connecting it or setting mActivity. The caller must supply a
     * ready client, because paymentWithProductId and the verification task use whatever is stored
     * here.
     */
    public void setBillingClient(BillingClient billingClient) {
        mBillingClient = billingClient;
    }

    // 購入したitemの処理(サーバーでの検証など)
    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED goes on to server verification. PENDING is reported as ParentalApproval,
        // and any other state is reported as OtherFail.
        int state = purchase.getPurchaseState();
        Log.d("cc", "handlePurchase: state " + String.valueOf(state));
        if(state == Purchase.PurchaseState.PURCHASED) {
            Log.d("cc", "handlePurchase: PURCHASED");
            String signData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
            String purchaseData = purchase.getPurchaseToken();
            String signature = purchase.getSignature();
            List<String> skuList = purchase.getProducts();
            // The task builds its own receipt and signature from the Purchase, so the values
            // computed just above do not reach the server.
            _startBillingVerifyReceiptTask(purchase);
        } else if (state == Purchase.PurchaseState.PENDING) {
            Log.d("cc", "handlePurchase: PENDING");
            _postFailurePaymentNotification(PaymentFailStatus.ParentalApproval);
        } else {
            Log.d("cc", "handlePurchase: OTHER");
            _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
        }
    }

    private void _startBillingVerifyReceiptTask(Purchase purchase) {
        // Create and execute BillingVerifyReceiptTask2 object
        BillingVerifyReceiptTask2 task = new BillingVerifyReceiptTask2(purchase, mBillingClient);
        // AsyncTask.execute must be called from the main thread, and the library delivers its
        // listener callbacks there.
        task.execute();
    }

    public void startTransactionObserver() {

        // Resets only the in-progress id and leaves the billing connection as it is.
        currentSkuId = null;
    }

    public void endTransactionObserver() {
        // The null check makes a second call a no-op. After this, initBilling must run again
        // before the next purchase.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mActivity = null;
        }
    }

    /**
     * Checks run in order: network first, then the client, then the start broadcast. Failures
     * found before the start broadcast therefore arrive without one. All later outcomes come back
     * asynchronously.
     */
    public void paymentWithProductId(Activity f_activity, String skuId) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) CCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check treats
        // that the same as being disconnected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            connected = true;
        }
        if (! connected) {
            _postFailurePaymentNotification(PaymentFailStatus.NotNetworkConnected);
            return;
        }

        final Activity activity = f_activity;

        if (mBillingClient == null) {
            _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
            return;
        }
        // 購入開始イベント
        _postStartPaymentNotification();

        this.currentSkuId = skuId;

        // The type defaults to SUBS and switches to INAPP when the id lacks the pattern. For
        // example, if the pattern were "sub", "coins_100" would be queried as INAPP and
        // "sub_monthly" as SUBS.
        String skuType = BillingClient.ProductType.SUBS;
        if (isInapp(skuId)) {
            skuType = BillingClient.ProductType.INAPP;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(skuId)
                .setProductType(skuType)
                .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        Log.d("cc", "onProductDetailsResponse");
                        // Only an OK response with at least one product launches the purchase
                        // screen. An empty list or a non-OK code is reported as OtherFail.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d("cc", "onProductDetailsResponse: OK");
                            // Only one product was requested, so the list holds at most that one
                            // entry, although the loop below builds parameters for every entry it
                            // finds.
                            int countProductDetails = productDetailsList.size();
                            if (countProductDetails > 0) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                if (productDetails != null) {
                                    String description = productDetails.toString();
                                    Log.d("cc", "description: " + (description == null ? "null" : description));
                                    String type = productDetails.getProductType();
                                    boolean isInapp = type.equals("inapp");
                                    Log.d("cc", "type: " + type + " isInapp: " + (isInapp ? "1" : "0"));
                                }
                                else {
                                    Log.d("cc", "productDetails: null");
                                }
                                Log.d("cc", "productDetailsList: " + String.valueOf(countProductDetails));
                                Log.d("cc", "productDetails.toString: " + productDetails.toString());

                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        new ArrayList<>();

                                // One-time entries need only their details. Subscription entries
                                // also need an offer token, taken from the first offer in the
                                // list.
                                for (ProductDetails product : productDetailsList) {
                                    if(product.getProductType().equals("inapp")) {
                                        productDetailsParamsList.add(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(product)
                                                        .build()
                                        );
                                    }
                                    else
                                    {
                                        // 定期購読は最初のオファーを使う
                                        String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();
                                        productDetailsParamsList.add(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(product)
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );
                                    }
                                }

                                BillingFlowParams billingFlowParams =
                                        BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .build();
                                // launchBillingFlow returns as soon as the purchase screen has
                                // been launched or refused. The purchase result itself arrives
                                // later in onPurchasesUpdated, so OK here does not mean success.
                                BillingResult responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                int launchResponseCode = responseCode.getResponseCode();

                                Log.d("cc", "launchBillingFlow responseCode=" + String.valueOf(launchResponseCode));
                                if (launchResponseCode == BillingClient.BillingResponseCode.OK) {
                                    Log.d("cc", "launchBillingFlow: OK");
                                } else {
                                    Log.d("cc", "launchBillingFlow: NG");
                                    _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                                }
                            } else {
                                Log.d("cc", "onProductDetailsResponse: NG (Empty:productDetailsList)");
                                _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                            }
                        } else {
                            Log.d("cc", "onProductDetailsResponse: NG");
                            _postFailurePaymentNotification(PaymentFailStatus.OtherFail);
                        }
                    }
                });
    }
    // inappかどうか判定
    private boolean isInapp(String productId) {
        // 定期購読の商品IDのパターンを指定
        // 文字列にこれが含まれている場合は定期購読商品
        // これが含まれていない場合はinapp商品
        boolean isInapp = !(productId.contains(SUBS_PRODUCT_ID_PATTERN));
        Log.d("cc", "productId: " + productId + " isInapp: " + (isInapp ? "1" : "0"));
        // The check is a case-sensitive substring match anywhere in the id. isInappWithPurchase
        // applies the same rule to every product of a completed purchase.
        return isInapp;
    }

    private void _postStartPaymentNotification() {
        // Unlike the success and failure broadcasts, this one does not clear currentSkuId.
        Intent intent = new Intent(DidStartPaymentNotification);
        LocalBroadcastManager.getInstance(CCApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Used for one-time items. It sends no "inapp" extra, so receivers that read it get null for
     * these purchases.
     */
    private void _postSuccessPaymentNotification(String _nextUrl) {
        Intent intent = new Intent(DidSuccessPaymentNotification);
        String nextUrl = _nextUrl;
        intent.putExtra("nextUrl", nextUrl);
        LocalBroadcastManager.getInstance(CCApplication.getInstance()).sendBroadcast(intent);

        this.currentSkuId = null;
    }

    /**
     * Used for subscriptions and always called with false. "inapp" is sent as the string "1" or
     * "0", not as a boolean extra.
     */
    private void _postSuccessPaymentNotificationWithType(boolean isInapp, String _nextUrl) {
        Intent intent = new Intent(DidSuccessPaymentNotification);
        String nextUrl = _nextUrl;
        intent.putExtra("nextUrl", nextUrl);
        intent.putExtra("inapp", (isInapp ? "1" : "0"));
        LocalBroadcastManager.getInstance(CCApplication.getInstance()).sendBroadcast(intent);
        this.currentSkuId = null;
    }

    private void _postFailurePaymentNotification(PaymentFailStatus statusCode) {
        Intent intent = new Intent(DidFailurePaymentNotification);
        // For example, a missing network sends status 4, and a server rejection sends 0.
        intent.putExtra("status", statusCode.ordinal());
        LocalBroadcastManager.getInstance(CCApplication.getInstance()).sendBroadcast(intent);
        this.currentSkuId = null;
    }

    // サーバーサイドで検証
    static class BillingVerifyReceiptTask2 extends AsyncTask<Void, Void, Void> {
        /**
         * The receipt is the purchase's original JSON encoded as base64 without line breaks. The
         * client is kept so that consume or acknowledge can run after verification.
         */
        Purchase info;
        String receipt;
        String signature;
        BillingClient billingClient;
        /**
         * The constructor is private, so only the enclosing class creates the task. The receipt is
         * encoded on the calling thread before execute runs.
         */
        private BillingVerifyReceiptTask2(Purchase _info, BillingClient _param) {
            this.info = _info;
            this.receipt = Base64.encodeToString(info.getOriginalJson().getBytes(), Base64.NO_WRAP);
            this.signature = _info.getSignature();

            this.billingClient = _param;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Runs on a worker thread. Any exception becomes OtherFail; this covers network
            // errors, a missing body, a reply that is not JSON, and cookie parsing. A parsed reply
            // without status 1 becomes ReceiptValidationFail.
            try {
                Log.d("cc", "BillingVerifyReceiptTask doInBackground START");
                FormBody body = new FormBody.Builder()
                        .add("receipt", this.receipt)
                        .add("signature", this.signature)
                        .build();
                Request request = new Request.Builder()
                        .url(HttpConfig.URL_PAYMENT)
                        .header("Accept", "application/json")
                        .post(body)
                        .header("User-Agent", CCApplication.getInstance().getUserAgent())
                        .build();

                // Cookie設定の作成
                OkHttp3CookieHelper cookieHelper = new OkHttp3CookieHelper();
                // HTTPリクエストにWebViewのCookieを設定
                // “filed1=value1; field2=value2; ...” というフォーマットの文字列をパースして設定
                String cookies = CookieManager.getInstance().getCookie(HttpConfig.URL_PAYMENT);
                String[] cookie = cookies.split(";");
                for (String c : cookie) {
                    // The limit of 2 splits only on the first "=", so "a=b=c" gives name "a" and
                    // value "b=c". A piece with no "=" makes index 1 throw, which also ends in
                    // OtherFail.
                    String[] namevaluepair = c.trim().split("=", 2);
                    cookieHelper.setCookie(HttpConfig.URL_PAYMENT, namevaluepair[0], namevaluepair[1]);
                }

                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.cookieJar(cookieHelper.cookieJar());
                // OkHttp calls the authenticator only after a 401 challenge, and then retries the
                // request with the Basic Authorization header added.
                if (HttpConfig.BASIC_AUTH_ENABLED) {
                    clientBuilder.authenticator(new Authenticator() {
                        public Request authenticate(Route route, Response response) throws IOException {
                            String credential = Credentials.basic(HttpConfig.BASIC_AUTH_ID, HttpConfig.BASIC_AUTH_PASS);
                            return response.request().newBuilder().header("Authorization", credential).build();
                        }
                    });
                }

                OkHttpClient client = clientBuilder.build();
                Call call = client.newCall(request);
                // コネクトの実行
                Response response = call.execute();

                // 接続の評価
                String json = response.body().string();

                JSONObject j = new JSONObject(json);
                // statusを取得し、1なら成功、他の値は失敗
                if (j.has("status") && j.has("next_url") && j.getInt("status") == 1) {
                    Log.d("cc", "BillingVerifyReceiptTask doInBackground Success");
                    onSuccess(info, j.getString("next_url"), billingClient);
                } else {
                    Log.d("cc", "BillingVerifyReceiptTask doInBackground Failure");
                    Log.d("cc", "json: " + j);
                    onFailure(PaymentFailStatus.ReceiptValidationFail);
                }


            } catch(Exception e) {
                Log.d("cc", "BillingVerifyReceiptTask doInBackground ERROR " + e.getMessage());
                onFailure(PaymentFailStatus.OtherFail);
            }
            Log.d("cc", "BillingVerifyReceiptTask doInBackground FINISH");
            return null;
        }

        // 購入の成功時に処理
        protected void onSuccess(Purchase info, String nextUrl, BillingClient billingClient) {
            Log.d("cc", "RreceiptTask onSuccess");
            // Whether to consume is decided from the products inside the purchase, not from the id
            // passed to paymentWithProductId.
            if (isInappWithPurchase(info)) { // inappはconsumeする
                // UIスレッドを実行する
                CCApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 購入完了を通知する
                        PaymentManager.getInstance()._postSuccessPaymentNotification(nextUrl);

                        // 購入をConsumeする
                        // InappはConsumeする必要があるので、以降同じものを購入できるようにConsumeしておく
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(info.getPurchaseToken())
                                        .build();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d("cc", "onConsumeResponse: OK");
                                } else {
                                    Log.d("cc", "onConsumeResponse: NG");
                                    Log.d("cc", "DebugMessage: " + billingResult.getDebugMessage());
                                }
                            }
                        };
                        // If the consume fails, the item stays owned and comes back from the INAPP
                        // query on the next initBilling, where it is verified and broadcast again.
                        billingClient.consumeAsync(consumeParams, listener);
                        Log.d("cc", "consumeAsync");

                    }
                });
            } else {
                // UIスレッドを実行する
                CCApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 購入完了を通知する
                        PaymentManager.getInstance()._postSuccessPaymentNotificationWithType(false, nextUrl);

                        // 購入を承認する
                        if (!info.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(info.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.d("cc", "onAcknowledgePurchaseResponse: OK");
                                    } else {
                                        Log.d("cc", "onAcknowledgePurchaseResponse: NG");
                                        Log.d("cc", "DebugMessage: " + billingResult.getDebugMessage());
                                    }
                                }
                            };
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                            Log.d("cc", "acknowledgePurchase");
                        }
                    }
                });
            }
        }

        // 購入の失敗時に処理
        protected void onFailure(PaymentFailStatus statusCode) {
            Log.d("cc", "RreceiptTask onFailure");
            // UIスレッドを実行する
            CCApplication.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    // ●検証結果の情報を送る
                    PaymentManager.getInstance()._postFailurePaymentNotification(statusCode);
                }
            });
        }

        // 定期購読の商品IDが含まれていなければtrueを返す
        private boolean isInappWithPurchase(Purchase purchase) {
            // A single subscription product marks the whole purchase as a subscription. A purchase
            // with no products counts as one-time and would be consumed.
            for (String iap: purchase.getProducts()) {
                if (iap.contains(SUBS_PRODUCT_ID_PATTERN)) {
                    return false;
                }
            }
            return true;
        }


    }
}
