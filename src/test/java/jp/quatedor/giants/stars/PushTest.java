/*
 * Checks the push service and the notification logs. CCFirebaseMessagingService posts new device
 * tokens to /pn/device_token with the WebView's session and turns notification or data messages
 * into notifications. Receiving a data message, or opening the app from a notification, adds an
 * entry to the logs preference queue, which CCApplication posts to /logs/send with the account
 * UUID. An entry is marked synced while its send runs, removed on success and unmarked on failure
 * or at app start, so that window focus can send it again. The dispatcher can hold the logs answer
 * on a latch to show what happens to entries added mid-send.
 */
package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Model.CCFirebaseMessagingService;
import jp.quatedor.giants.stars.Util.HttpConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The push service's calls, and the open/receive logs that the game server collects. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads it on the server's thread while the test thread
     * changes it.
     */
    private volatile String logsAnswer = "{\"success\":1}";
    /**
     * Count 0 lets await return at once; a test that sets a fresh latch of 1 holds each /logs/send
     * answer until countDown, or for at most 10 seconds.
     */
    private volatile CountDownLatch logsHeld = new CountDownLatch(0);
    private CCApplication app;
    private CCFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/logs/send")) {
                    logsHeld.await(10, TimeUnit.SECONDS);
                    return new MockResponse().setBody(logsAnswer);
                }
                return new MockResponse().setBody("{\"success\":1}");
            }
        });
        // Port 80, where the app's token and log requests arrive in these tests.
        server.start(80);
        app = (CCApplication) RuntimeEnvironment.getApplication();
        // Builds the service through its lifecycle so its callbacks can be called directly.
        service = Robolectric.setupService(CCFirebaseMessagingService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newTokenIsPostedWithTheWebViewSession() throws Exception {
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=session-9");
        service.onNewToken("token-abc");
        waitFor(() -> server.getRequestCount() == 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("/pn/device_token", request.getPath());
        // The token goes as the only form field.
        assertEquals("device_token=token-abc", request.getBody().readUtf8());
        assertEquals("PHPSESSID=session-9", request.getHeader("Cookie"));
        assertTrue(request.getHeader("User-Agent").endsWith(" GCC/1.6.1 ( ver:106010 os:Android )"));

        // A value that holds '=' goes whole, and an empty one stops nothing.
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=c2Vzc2lvbg==");
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "theme=");
        service.onNewToken("token-def");
        waitFor(() -> server.getRequestCount() == 2);
        // Setting a cookie name again replaces its value, so the header holds two pairs, not
        // three.
        assertEquals("PHPSESSID=c2Vzc2lvbg==; theme=", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void tokenIsNotSentWithoutASession() throws Exception {
        service.onNewToken("token-abc");
        AppTestSupport.idle();
        // Without a PHPSESSID cookie nothing is posted within a second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        // After login the permission answer asks Firebase for the token: not configured here.
        MainActivity activity = AppTestSupport.launch().get();
        activity.onRequestPermissionsResult(171, new String[0], new int[0]);
        AppTestSupport.idle();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void notificationMessageIsShownAndOpensTheApp() {
        Bundle extras = new Bundle();
        // The gcm.n.* keys make this a notification message with its own title and body.
        extras.putString("gcm.n.e", "1");
        extras.putString("gcm.n.title", "New hero");
        extras.putString("gcm.n.body", "A hero has arrived");
        service.onMessageReceived(new RemoteMessage(extras));

        // Notification messages are shown under id 1.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("New hero", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A hero has arrived", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void badgeMessageSetsTheLauncherCountOrFallsBackToANotification() {
        // type 1 with subtype 1 is shown under id 2, with the badge as its number and the default
        // trade title when none is sent.
        service.onMessageReceived(data("type", "1", "subtype", "1", "badge", "7"));
        Notification counted = shadowOf(notifications()).getNotification(2);
        assertEquals(7, counted.number);
        assertEquals(app.getString(R.string.default_notification_trade_title), counted.extras.getString(Notification.EXTRA_TITLE));

        notifications().cancelAll();
        // Once a receiver resolves this action the count goes out by broadcast instead; the
        // notification still appears, with the sent title and number 0.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(badgeIntent, launcher);
        service.onMessageReceived(data("type", "1", "subtype", "1", "badge", "4", "title", "Trade"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(4, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
        Notification trade = shadowOf(notifications()).getNotification(2);
        assertEquals("Trade", trade.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, trade.number);

        notifications().cancelAll();
        // Without subtype 1 a badge message shows nothing.
        service.onMessageReceived(data("type", "1", "badge", "2"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void dataMessageIsShownWithItsIdAndItsReceiptLogged() throws Exception {
        // A plain data message: its title and body are shown and its notification_id rides on the
        // open intent.
        service.onMessageReceived(data("title", "Event", "body", "Starts now", "notification_id", "n-42"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("n-42", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification_id"));

        JSONObject log = sentLogs().getJSONObject(0);
        assertEquals("n-42", log.getString("notification_id"));
        // Receipts are logged as type 3 with a receive_date; opens below are type 0 with an
        // open_date.
        assertEquals(3, log.getInt("type"));
        assertTrue(log.has("receive_date"));
        // A successful send leaves the queue as an empty JSON array.
        waitFor(() -> "[]".equals(queue()));

        // A later message keeps the earlier notification's own id.
        Thread.sleep(1000);
        service.onMessageReceived(data("title", "Later", "body", "Next", "notification_id", "n-43"));
        Map<String, String> ids = new HashMap<>();
        // Collects title to id, so each notification's intent is checked against its own message.
        for (Notification shown : shadowOf(notifications()).getAllNotifications()) {
            ids.put(shown.extras.getString(Notification.EXTRA_TITLE), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("notification_id"));
        }
        assertEquals(Map.of("Event", "n-42", "Later", "n-43"), ids);
    }

    @Test
    public void openingFromANotificationLogsTheOpen() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("notification_id", "n-1");
        // The notification_id extra on the launch intent is what triggers the open log.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        JSONObject log = sentLogs().getJSONObject(0);
        assertEquals("n-1", log.getString("notification_id"));
        assertEquals(0, log.getInt("type"));
        assertTrue(log.has("open_date"));
        waitFor(() -> "[]".equals(queue()));

        // A new intent to the running activity logs its open too.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("notification_id", "n-2"));
        assertEquals("n-2", sentLogs().getJSONObject(0).getString("notification_id"));
    }

    @Test
    public void failedSendUnmarksAndFocusResends() throws Exception {
        // success 0 makes the send fail, so the entry stays in the queue with its synced mark
        // taken off.
        logsAnswer = "{\"success\":0}";
        app.LoggingNotification(0, java.util.Collections.singletonMap("notification_id", "n-5"));
        sentLogs();
        waitFor(() -> queue().contains("n-5") && !queue().contains("synced"));

        logsAnswer = "{\"success\":1}";
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        // Window focus sends the unsynced queue again, this time answered with success.
        controller.windowFocusChanged(true);
        assertEquals("n-5", sentLogs().getJSONObject(0).getString("notification_id"));
        waitFor(() -> "[]".equals(queue()));
    }

    @Test
    public void entriesLoggedDuringASendSurviveItsSuccess() throws Exception {
        // Holds the first send open so the second entry is logged while it runs.
        logsHeld = new CountDownLatch(1);
        app.LoggingNotification(0, java.util.Collections.singletonMap("notification_id", "n-6"));
        waitFor(() -> server.getRequestCount() == 1);
        app.LoggingNotification(3, java.util.Collections.singletonMap("notification_id", "n-7"));
        logsHeld.countDown();
        // The held request carried n-6 alone.
        assertEquals(1, sentLogs().length());
        waitFor(() -> !queue().contains("n-6"));
        // Success removes just the entries that were sent; n-7 stays, unmarked, for a later send.
        assertTrue(queue().contains("n-7") && !queue().contains("synced"));
    }

    @Test
    public void appStartUnmarksASendThatNeverFinished() {
        // A queue of one entry already marked synced, as a send that never finished would leave
        // it.
        queue("[\"{\\\"notification_id\\\":\\\"n-8\\\",\\\"type\\\":\\\"0\\\",\\\"synced\\\":\\\"1\\\"}\"]");
        // An entry marked synced is not sent again, so no request is made.
        app.sendlogs();
        AppTestSupport.idle();
        assertEquals(0, server.getRequestCount());
        // App start clears the mark so the entry can be sent again.
        app.onCreate();
        assertTrue(queue().contains("n-8") && !queue().contains("synced"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data message from names and values given in turn.
     */
    private static RemoteMessage data(String... keyValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(extras);
    }

    /** The notifications of the next log request, after checking its uuid. */
    private JSONArray sentLogs() throws Exception {
        // Waits until some request is recorded before taking it.
        waitFor(() -> server.getRequestCount() > 0);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/logs/send", request.getPath());
        String uuid = null;
        String logs = null;
        // Only uuid and logs are read; limit 2 keeps any '=' inside a value.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].equals("uuid")) uuid = URLDecoder.decode(nameValue[1], "UTF-8");
            if (nameValue[0].equals("logs")) logs = URLDecoder.decode(nameValue[1], "UTF-8");
        }
        // Each log send must carry the account UUID.
        assertEquals(AccountManager.getInstance().getUUID(), uuid);
        return new JSONObject(logs).getJSONArray("notifications");
    }

    private String queue() {
        // Empty string when the queue was never written.
        return app.getSharedPreferences("logs", Context.MODE_PRIVATE).getString("notifications", "");
    }

    private void queue(String json) {
        // commit writes at once, so the app sees this queue on its next call.
        app.getSharedPreferences("logs", Context.MODE_PRIVATE).edit().putString("notifications", json).commit();
    }
}
