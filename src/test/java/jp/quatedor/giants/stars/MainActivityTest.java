/*
 * Drives MainActivity as its WebView would, under Robolectric. postUrl is recorded by the shadow
 * from AppTestSupport. Each test launches its own activity. It then calls the WebViewClient, the
 * WebChromeClient, the back dispatcher, the lifecycle or the JsBridge object the activity
 * registered. The tests check the effects on loaded data, evaluated script, views, intents,
 * cookies, Realm, notifications and files. Timed steps are driven by idling the main looper for
 * set durations.
 */
package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.call;
import static jp.quatedor.giants.stars.AppTestSupport.launch;
import static jp.quatedor.giants.stars.AppTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import io.realm.Realm;
import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Model.realm.ImageCache;
import jp.quatedor.giants.stars.Util.HttpConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PostRecordingWebView.class)
public class MainActivityTest {

    @Test
    public void tabsLoadTheirPagesAndLogTheClickWhenThePageFinishes() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        int[] tabs = {R.id.home_tab_icon2, R.id.hero_tab_icon2, R.id.holder_tab_icon2, R.id.ranking_tab_icon2, R.id.menu_tab_icon2};
        String[] urls = {HttpConfig.URL_INIT, HttpConfig.URL_HERO, HttpConfig.URL_HOLDER, HttpConfig.URL_RANKING, HttpConfig.URL_MENU};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Here each tab loads HTML data holding a form whose action is the tab's URL, not the
            // URL itself.
            assertTrue(shadowOf(webView).getLastLoadData().data.contains("\"action\",\"" + urls[i] + "\""));
            // Finishing the page evaluates a dataLayer push of a footer_click event carrying that
            // tab's URL.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, urls[i]);
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith(
                    "window.dataLayer.push({event: 'footer_click',click_url: '" + urls[i] + "'});"));
        }
        // For a later page under the menu path, the pushed URL is still the menu URL, not the
        // address that finished loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HttpConfig.URL_MENU + "/next");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(HttpConfig.URL_MENU + "'"));
    }

    @Test
    public void deleteAccountLocksResetsAndReloadsHome() {
        MainActivity activity = launch().get();
        String oldUuid = AccountManager.getInstance().getUUID();
        // An image record and a session cookie are stored first so the test can see delete_account
        // remove both.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new ImageCache("logo", "1", "png", "AAAA"));
        realm.commitTransaction();
        realm.close();
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=session1");

        // delete_account shows the lock with its first message and saves the current UUID as
        // old_uuid. It also makes a new UUID and clears the image cache, the cookies and the
        // WebView cache.
        call(activity, "https://client-func/app/delete_account");
        View lock = activity.findViewById(R.id.lockLayout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("初期化中です。\nしばらくお待ちください。", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(oldUuid, PreferenceManager.getDefaultSharedPreferences(activity).getString("old_uuid", null));
        String newUuid = AccountManager.getInstance().getUUID();
        assertNotEquals(oldUuid, newUuid);
        assertNull(Realm.getDefaultInstance().where(ImageCache.class).equalTo("key", "logo").findFirst());
        assertNull(CookieManager.getInstance().getCookie(HttpConfig.URL_BASE));
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());

        // A second delete while the lock is up changes neither old_uuid nor the UUID.
        call(activity, "https://client-func/app/delete_account");
        assertEquals(oldUuid, PreferenceManager.getDefaultSharedPreferences(activity).getString("old_uuid", null));
        assertEquals(newUuid, AccountManager.getInstance().getUUID());

        // After 7 s of looper time, the home form is reloaded with the new UUID and with the old
        // one in an X-UUID input while the lock stays up. After 3 s more, the lock is hidden and
        // its text switches to another message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        String home = shadowOf(webView(activity)).getLastLoadData().data;
        assertTrue(home.contains("\"value\",\"" + newUuid + "\"") && home.contains("\"X-UUID\");input.setAttribute(\"value\",\"" + oldUuid + "\""));
        assertEquals(View.VISIBLE, lock.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals("購入処理中です。\nしばらくお待ちください。", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void deepLinkPostsTheUuidToTheCollaborationPage() {
        ActivityController<MainActivity> controller = launch();
        // The deep link's query string is appended to the collaboration URL, and the body posted
        // is uuid= followed by the current UUID.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("giantsstarsapp://gapp?campaign=spring&code=7")));
        AppTestSupport.PostRecordingWebView webView = AppTestSupport.PostRecordingWebView.of(webView(controller.get()));
        assertEquals(HttpConfig.URL_COLLABO + "campaign=spring&code=7", webView.lastPostUrl);
        assertArrayEquals(("uuid=" + AccountManager.getInstance().getUUID()).getBytes(), webView.lastPostData);
    }

    @Test
    public void mailLinksAndBasicAuthAndLocationOnlyForTheGameHost() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // mailto links are taken over and sent out as an ACTION_SENDTO intent (true), while game
        // pages are left to the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("mailto:support@example.com")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrame(HttpConfig.URL_MENU)));

        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Basic auth gets the configured ID and password for localhost and is cancelled for
        // another host.
        client.onReceivedHttpAuthRequest(webView, handler, "localhost", "game");
        client.onReceivedHttpAuthRequest(webView, handler, "other.example", "game");
        assertEquals(Arrays.asList(HttpConfig.BASIC_AUTH_ID + ":" + HttpConfig.BASIC_AUTH_PASS, "cancel"), answers);

        // Location goes to the game's pages only.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Both callbacks append to the same list, so entries 2 and 3 hold the two geolocation
        // answers.
        chrome.onGeolocationPermissionsShowPrompt(HttpConfig.URL_BASE, (origin, allow, retain) -> answers.add(origin + " " + allow));
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(Arrays.asList(HttpConfig.URL_BASE + " true", "https://other.example/ false"), answers.subList(2, 4));
    }

    @Test
    public void mainFrameErrorShowsTheErrorPageAndDialogWhoseButtonReloads() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An error on a sub-resource is ignored. A main-frame error loads the bundled error page
        // and shows a dialog.
        client.onReceivedError(webView, AppTestSupport.webRequest(HttpConfig.URL_INIT + "/a.png", false), new NetworkError());
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, mainFrame(HttpConfig.URL_INIT), new NetworkError());
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads home, and idling lets that reload run before the form is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("\"action\",\"" + HttpConfig.URL_INIT + "\""));
    }

    @Test
    public void backGoesBackInTheWebViewOrFinishes() {
        MainActivity activity = launch().get();
        // Back goes back in the WebView while it can, and otherwise finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingOverlayFollowsThePageButNotOnGachaResults() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        View loading = activity.findViewById(R.id.loadingLayout);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HttpConfig.URL_HERO, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HttpConfig.URL_HERO);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // A page start under gacha/result_animation leaves the loading overlay hidden.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HttpConfig.URL_BASE + "gacha/result_animation?id=1", null);
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void pauseAndResumeClearNotifications() {
        ActivityController<MainActivity> controller = launch();
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(controller.get(), "default").setSmallIcon(R.mipmap.ic_push_notifcation).build();
        // One notification is shown before pause and another before resume, and each is gone after
        // that transition.
        manager.notify(5, notification);
        controller.pause();
        assertEquals(0, shadowOf(manager).size());
        manager.notify(6, notification);
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void printViewSourceWritesProfileHtml() throws Exception {
        MainActivity activity = launch().get();
        // The JsBridge object is fetched from the shadow and printViewSource is called through
        // reflection, as page script would call it.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("JsBridge");
        Method print = bridge.getClass().getMethod("printViewSource", String.class);
        print.setAccessible(true);
        print.invoke(bridge, "<html>profile</html>");
        // The HTML is written unchanged to cc-dragons/profile.html under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "cc-dragons/profile.html");
        assertEquals("<html>profile</html>", new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * Main-frame requests from AppTestSupport.webRequest also report a gesture.
     */
    private static WebResourceRequest mainFrame(String url) {
        return AppTestSupport.webRequest(url, true);
    }

    /**
     * A host-lookup failure passed to onReceivedError as the error.
     */
    private static class NetworkError extends WebResourceError {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }
}
