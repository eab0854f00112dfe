/*
 * Exercises the bridge that MainActivity's WebViewClient serves for the client-func host. setUp
 * launches a fresh activity before each test. Each test sends a group/action path with query
 * parameters, runs the main looper and checks the text answer. It also checks the side effects on
 * views, preferences, started intents, dialogs or the process. Paths without exactly two known
 * segments get status 400, and a page URL is not intercepted at all. One test sends calls to an
 * activity that has already been destroyed.
 */
package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.call;
import static jp.quatedor.giants.stars.AppTestSupport.launch;
import static jp.quatedor.giants.stars.AppTestSupport.request;
import static jp.quatedor.giants.stars.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Util.HttpConfig;

/** The https://client-func/... calls that the pages make, as the WebView hands them over. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = launch().get();
    }

    @Test
    public void uuidGetAnswersTheKeptUuid() {
        // 36 characters is the length of a hyphenated UUID string. The value must match the one
        // AccountManager keeps.
        String uuid = call(activity, "https://client-func/uuid/get");
        assertEquals(36, uuid.length());
        assertEquals(AccountManager.getInstance().getUUID(), uuid);
        // replace and clear both answer yes, yet the get below still returns the first UUID, so
        // neither call changes the kept UUID.
        assertEquals("yes", call(activity, "https://client-func/uuid/replace?uuid=other"));
        assertEquals("yes", call(activity, "https://client-func/uuid/clear"));
        assertEquals(uuid, call(activity, "https://client-func/uuid/get"));
    }

    @Test
    public void badCallsAnswer400() {
        // An unknown action, an unknown group, a single segment, three segments and an unknown app
        // action each get 400, while a valid call gets 200.
        assertEquals(400, request(activity, "https://client-func/uuid/unknown").getStatusCode());
        assertEquals(400, request(activity, "https://client-func/nothing/get").getStatusCode());
        assertEquals(400, request(activity, "https://client-func/uuid").getStatusCode());
        assertEquals(400, request(activity, "https://client-func/uuid/get/more").getStatusCode());
        assertEquals(400, request(activity, "https://client-func/app/unknown").getStatusCode());
        assertEquals(200, request(activity, "https://client-func/uuid/get").getStatusCode());
        // Null means the interceptor leaves the request alone and the WebView fetches the page
        // itself.
        assertNull(request(activity, HttpConfig.URL_INIT));
    }

    @Test
    public void footerShowsHidesAndSetsBadges() {
        View footer = activity.findViewById(R.id.footerLayout2);
        // The hide is asked for without animation, and the footer is already invisible once the
        // call returns.
        assertEquals("yes", call(activity, "https://client-func/footer/hide?animate=no"));
        assertEquals(View.INVISIBLE, footer.getVisibility());
        call(activity, "https://client-func/footer/show");
        assertEquals(View.VISIBLE, footer.getVisibility());

        TextView hero = activity.findViewById(R.id.hero_tab_badge2);
        // Index 1 addresses the hero tab badge. A one-digit count gets an oval background, and the
        // two-digit 12 below gets a rectangle.
        call(activity, "https://client-func/footer/set_badge?index=1&value=5");
        assertEquals(View.VISIBLE, hero.getVisibility());
        assertEquals("5", hero.getText().toString());
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) hero.getBackground()).getShape());

        call(activity, "https://client-func/footer/set_badge?index=1&value=12");
        assertEquals("12", hero.getText().toString());
        assertEquals(GradientDrawable.RECTANGLE, ((GradientDrawable) hero.getBackground()).getShape());

        // Zero hides the badge. So does an empty value, even right after the badge was shown again
        // with 3.
        call(activity, "https://client-func/footer/set_badge?index=1&value=0");
        assertEquals(View.INVISIBLE, hero.getVisibility());
        call(activity, "https://client-func/footer/set_badge?index=1&value=3");
        call(activity, "https://client-func/footer/set_badge?index=1&value=");
        assertEquals(View.INVISIBLE, hero.getVisibility());

        // Index 5 matches none of the five badges checked below, and all of them stay hidden.
        call(activity, "https://client-func/footer/set_badge?index=5&value=3");
        for (int id : new int[] {R.id.home_tab_badge2, R.id.hero_tab_badge2, R.id.holder_tab_badge2,
                R.id.ranking_tab_badge2, R.id.menu_tab_badge2}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void loginSetsUpBillingAsksForNotificationsAndDropsTheOldUuid() {
        // old_uuid is stored first so the test can see that the call removes it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("old_uuid", "before").commit();
        // The client built before the call is kept to show that the call builds a new one.
        BillingClient before = BillingClient.getLastBuilt();

        // On can=yes the activity builds a billing client, asks for POST_NOTIFICATIONS and deletes
        // old_uuid.
        assertEquals("yes", call(activity, "https://client-func/app/can_call_api?can=yes"));
        assertNotNull(BillingClient.getLastBuilt());
        assertNotEquals(before, BillingClient.getLastBuilt());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("old_uuid"));

        // After this call, the home tab loads the init URL with a trailing slash as a plain URL,
        // and the ranking tab loads its URL directly. Before the call, tabs load a generated form
        // instead, as MainActivityTest shows.
        activity.findViewById(R.id.home_tab_icon2).performClick();
        assertEquals(HttpConfig.URL_INIT + "/", shadowOf(webView(activity)).getLastLoadedUrl());
        activity.findViewById(R.id.ranking_tab_icon2).performClick();
        assertEquals(HttpConfig.URL_RANKING, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void openUrlStartsTheViewIntentOrShowsTheMessage() {
        // The url parameter arrives percent-encoded and is decoded before it becomes the data of
        // an ACTION_VIEW intent.
        call(activity, "https://client-func/app/open_url?url=https%3A%2F%2Fexample.com%2Fnews");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        // Without url, a dialog is shown whose title is cant_open_msg. A fixed message takes its
        // place when that parameter is missing too.
        call(activity, "https://client-func/app/open_url?cant_open_msg=NG");
        assertEquals("NG", dialogTitle());
        call(activity, "https://client-func/app/open_url");
        assertEquals("外部サイトを開けませんでした", dialogTitle());
    }

    @Test
    public void clipboardAndNotificationStatus() {
        // The text parameter becomes the first item of the primary clip.
        call(activity, "https://client-func/app/set_clipboard?text=ABC-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The answer, '1' here, is returned by loading a javascript: URL that calls the named
        // callback with the answer quoted as a string.
        call(activity, "https://client-func/app/get_notification_status?callback=page.onStatus");
        assertEquals("javascript:page.onStatus('1');", shadowOf(webView(activity)).getLastLoadedUrl());
        // Without a callback, the answer goes to executejs with the action name first. The
        // callback containing parentheses and a semicolon is not used either, and the same default
        // call is loaded.
        call(activity, "https://client-func/app/get_notification_status");
        assertEquals("javascript:executejs('get_notification_status','1');", shadowOf(webView(activity)).getLastLoadedUrl());
        call(activity, "https://client-func/app/get_notification_status?callback=alert(1)%3Bx");
        assertEquals("javascript:executejs('get_notification_status','1');", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void settingsPagesOpen() {
        call(activity, "https://client-func/app/open_notification_settings");
        // These started intents are recorded on the application's shadow, not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The details page is addressed by a package: URI, while the notification settings page
        // gets the package name as an extra.
        call(activity, "https://client-func/app/open_app_details_settings");
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void launchAndIsInstallLookUpOtherApps() {
        // While the other package has no launcher activity, is_install answers no and launch opens
        // that package's store page instead.
        assertEquals("no", call(activity, "https://client-func/app/is_install?app_scheme=com.example.other"));
        call(activity, "https://client-func/app/launch?package=com.example.other");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", intent.getDataString());

        // Registering an activity with a MAIN and LAUNCHER filter is what makes the package count
        // as installed. After that, launch starts that exact component.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
        assertEquals("yes", call(activity, "https://client-func/app/is_install?app_scheme=com.example.other"));
        call(activity, "https://client-func/app/launch?package=com.example.other");
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void callsThatArriveAfterTheScreenIsGoneAreStillAnswered() {
        // A second activity goes through pause, stop and destroy, and bridge calls made to it
        // still get their usual answers.
        ActivityController<MainActivity> controller = launch();
        controller.pause().stop().destroy();
        assertEquals("no", call(controller.get(), "https://client-func/app/is_install?app_scheme=com.example.other"));
        assertEquals("yes", call(controller.get(), "https://client-func/app/open_app_details_settings"));
    }

    @Test
    public void reviewIsAskedOncePerDuration() {
        // The first call stores a positive LastAppReviewDate.
        call(activity, "https://client-func/app/review?duration=86400");
        long first = PreferenceManager.getDefaultSharedPreferences(activity).getLong("LastAppReviewDate", 0);
        assertTrue(first > 0);
        // Moving the stored date back by only 10 keeps it well inside the duration, so the second
        // call leaves the date as it was.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("LastAppReviewDate", first - 10).commit();
        call(activity, "https://client-func/app/review?duration=86400");
        assertEquals(first - 10, PreferenceManager.getDefaultSharedPreferences(activity).getLong("LastAppReviewDate", 0));
    }

    @Test
    public void quitAndConfirmPushNotification() {
        // This action asks for POST_NOTIFICATIONS, and quit then answers yes and kills the app's
        // own process.
        call(activity, "https://client-func/app/confirm_push_notification");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("yes", call(activity, "https://client-func/app/quit"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Reads the title through the AppCompat alertTitle view of the latest dialog, so this fails if
     * no dialog was shown.
     */
    private String dialogTitle() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }
}
