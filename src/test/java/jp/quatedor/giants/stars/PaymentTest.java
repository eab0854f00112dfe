/*
 * Drives in-app purchases end to end: each test opens MainActivity, logs in through the page's
 * can_call_api hook so a BillingClient gets built, asks for a product through the store/payment
 * hook, then feeds the client a purchase result as the store would. A MockWebServer answers every
 * request with the JSON held in verdict, and the app uses that answer to choose between success
 * and an error dialog. On success the WebView loads next_url and the purchase is consumed or
 * acknowledged. The session cookie set in setUp must reach the server, and the lock overlay must
 * be hidden again however a purchase ends.
 */
package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.call;
import static jp.quatedor.giants.stars.AppTestSupport.launch;
import static jp.quatedor.giants.stars.AppTestSupport.waitFor;
import static jp.quatedor.giants.stars.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.quatedor.giants.stars.Util.HttpConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A purchase from the page's call to the game server's verdict, with the store played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Purchase JSON as the store would hand it over: purchaseState 0, one product and a token, the
     * token being what consume or acknowledge later receives.
     */
    private static final String COIN = "{\"productIds\":[\"coin_100\"],\"purchaseToken\":\"token-coin\",\"purchaseState\":0}";
    private static final String PREMIUM = "{\"productIds\":[\"premium_subscription\"],\"purchaseToken\":\"token-premium\",\"purchaseState\":0}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Read on each request, so a test can switch the server's answer between purchases; status 1
     * with a next_url is the success the tests expect by default.
     */
    private String verdict = "{\"status\":1,\"next_url\":\"http://localhost/shop/done\"}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The owned-purchase lists are static, so both start empty here and only
        // ownedPurchasesAreVerifiedAgainWhenBillingIsSetUp fills them.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, Collections.emptyList());
        BillingClient.setOwnedPurchases(BillingClient.ProductType.SUBS, Collections.emptyList());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(verdict);
            }
        });
        // Port 80, where the app's verify requests arrive in these tests.
        server.start(80);
        controller = launch();
        activity = controller.get();
        // Set after launch; purchaseIsVerifiedByTheServerThenConsumed expects exactly this pair in
        // the verify request's Cookie header.
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=session-1");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void purchaseIsVerifiedByTheServerThenConsumed() throws Exception {
        BillingClient client = login();
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        // The lock overlay covers the page while the store flow runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        assertEquals(Collections.singletonList("coin_100"), client.getLaunchedProductIds());

        // Plays the store's answer: a successful purchase with its signature, which starts the
        // server check.
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.OK, Collections.singletonList(new Purchase(COIN, "sig-coin")));
        // The WebView loading the verdict's next_url marks the end of the success path, so the
        // request and state checks below run only after it.
        waitFor(() -> "http://localhost/shop/done".equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/payment/verify", request.getPath());
        Map<String, String> form = form(request);
        // The receipt is sent as Base64 of the purchase JSON, so decoding it must give back COIN
        // unchanged.
        assertEquals(COIN, new String(Base64.decode(form.get("receipt"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("sig-coin", form.get("signature"));
        assertEquals("PHPSESSID=session-1", request.getHeader("Cookie"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        // A one-off product is consumed with its token only after the server's yes, and success
        // shows no dialog.
        assertEquals(Collections.singletonList("token-coin"), client.getConsumedTokens());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void subscriptionIsQueriedWithItsOfferThenAcknowledged() throws Exception {
        BillingClient client = login();
        call(activity, "https://client-func/store/payment?product_id=premium_subscription");
        assertEquals(Collections.singletonList("premium_subscription"), client.getLaunchedProductIds());
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.OK, Collections.singletonList(new Purchase(PREMIUM, "sig-p")));
        // Acknowledging comes after the verify answer, so the test waits for it instead of for the
        // page load.
        waitFor(() -> !client.getAcknowledgedTokens().isEmpty());
        assertEquals(Collections.singletonList("token-premium"), client.getAcknowledgedTokens());
        // A subscription is acknowledged, never consumed.
        assertTrue(client.getConsumedTokens().isEmpty());
        assertEquals("http://localhost/shop/done", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void failuresEachShowTheirResult() throws Exception {
        BillingClient client = login();
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        // Case one: the user cancels; the overlay goes away and no dialog appears.
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, null);
        AppTestSupport.idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        call(activity, "https://client-func/store/payment?product_id=coin_100");
        // Case two: purchaseState 2 gives the pending dialog and no verify request, so the
        // server's count stays 0.
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.OK,
                Collections.singletonList(new Purchase(COIN.replace("\"purchaseState\":0", "\"purchaseState\":2"), "sig")));
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.card_alert_pending_title), dialogTitle());
        assertEquals(0, server.getRequestCount());

        // Case three: the server answers status 0, which gives the error dialog and no consume.
        verdict = "{\"status\":0}";
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.OK, Collections.singletonList(new Purchase(COIN, "sig")));
        waitFor(() -> "購入処理エラー".equals(dialogTitle()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        assertTrue(client.getConsumedTokens().isEmpty());

        // Case four: the server is gone; the reset clears case three's dialog so that waitFor only
        // sees a new one with the same title.
        server.shutdown();
        ShadowDialog.reset();
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        client.deliverPurchasesUpdated(BillingClient.BillingResponseCode.OK, Collections.singletonList(new Purchase(COIN, "sig")));
        waitFor(() -> "購入処理エラー".equals(dialogTitle()));

        ShadowDialog.reset();
        // Case five: no active network, so the call fails at once with the error dialog and the
        // store is not opened.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        assertEquals("購入処理エラー", dialogTitle());
        // Five payment calls were made in this test and only the no-network one launched nothing,
        // hence 4.
        assertEquals(4, client.getLaunchedProductIds().size());
    }

    @Test
    public void afterLogoutThereIsNoBillingClient() {
        BillingClient client = login();
        // can=no leaves no billing client, so the next payment ends in the error dialog without
        // reaching the store.
        call(activity, "https://client-func/app/can_call_api?can=no");
        call(activity, "https://client-func/store/payment?product_id=coin_100");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockLayout).getVisibility());
        assertEquals("購入処理エラー", dialogTitle());
        assertTrue(client.getLaunchedProductIds().isEmpty());
    }

    @Test
    public void ownedPurchasesAreVerifiedAgainWhenBillingIsSetUp() throws Exception {
        // Set before login so that the client's set-up finds one owned product of each type and
        // sends both for verification.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, Collections.singletonList(new Purchase(COIN, "sig-coin")));
        BillingClient.setOwnedPurchases(BillingClient.ProductType.SUBS, Collections.singletonList(new Purchase(PREMIUM, "sig-p")));
        BillingClient client = login();
        waitFor(() -> !client.getConsumedTokens().isEmpty() && !client.getAcknowledgedTokens().isEmpty());
        // The two verify requests can come in either order, so their signatures are only checked
        // as a set.
        List<String> receipts = Arrays.asList(form(server.takeRequest()).get("signature"), form(server.takeRequest()).get("signature"));
        assertTrue(receipts.contains("sig-coin") && receipts.contains("sig-p"));
        // Re-verified purchases end with the purchased dialog.
        assertEquals(activity.getString(R.string.card_alert_purchased_title), dialogTitle());
    }

    private BillingClient login() {
        // can=yes is what builds a BillingClient; getLastBuilt returns that instance for the test
        // to drive.
        call(activity, "https://client-func/app/can_call_api?can=yes");
        return BillingClient.getLastBuilt();
    }

    /**
     * Turns a urlencoded body into a map; limit 2 keeps any '=' inside a value, and only values
     * are URL-decoded, so the Base64 receipt comes back whole.
     */
    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return form;
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown since the last reset, otherwise the text of the
        // AlertDialog's title view.
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
