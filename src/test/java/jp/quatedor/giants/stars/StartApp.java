/*
 * Walks the app through its first start on the console: launch from the launcher intent, window
 * focus, granting the permission asked for, then the form post the first page's script makes.
 * After each step it prints the splash, footer and overlay states, along with the user agent, page
 * data and cookies met on the way. It calls URL_INIT with a real OkHttpClient, so that host must
 * answer.
 */
package jp.quatedor.giants.stars;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import jp.quatedor.giants.stars.Model.AccountManager;
import jp.quatedor.giants.stars.Util.HttpConfig;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the app in its host here (tools/start.sh runs it; the normal test run does not pick it
 * up): Robolectric creates CCApplication and launches MainActivity from the launcher intent as
 * Android does, the user's part is given, and it prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        CCApplication app = (CCApplication) RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, so MainActivity starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        show("started", activity);
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());

        controller.windowFocusChanged(true);
        // Runs main-looper tasks due within the next second, so work delayed after focus has
        // happened before the next print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("window focused", activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permission asked: " + String.join(", ", request.requestedPermissions) + " -> granted");
        // Answers with the request's own code and permissions so the app takes the granted path.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The HTML the WebView was given through loadData, the page whose script the post below
        // reproduces.
        System.out.println("WebView page: " + shadowOf(webView).getLastLoadData().data);

        // The page's script posts the form to URL_INIT, as the WebView does.
        Request post = new Request.Builder().url(HttpConfig.URL_INIT)
                .header("User-Agent", app.getUserAgent())
                .post(new FormBody.Builder().add("uuid", AccountManager.getInstance().getUUID()).build())
                .build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            // Each Set-Cookie goes into the CookieManager as the WebView would store it, so the
            // session reaches the app's later requests.
            for (String cookie : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(HttpConfig.URL_INIT, cookie);
            }
            System.out.println("POST " + HttpConfig.URL_INIT + " -> " + response.code() + ": " + response.body().string());
        }
        // The cookies the app will send to the base URL.
        System.out.println("WebView cookies: " + CookieManager.getInstance().getCookie(HttpConfig.URL_BASE));
        show("first page shown", activity);
        controller.pause().stop().destroy();
    }

    private static void show(String when, MainActivity activity) {
        System.out.println("[" + when + "] splash " + state(activity, R.id.splashImageView)
                + ", footer " + state(activity, R.id.footerLayout2)
                + ", loading overlay " + state(activity, R.id.loadingLayout)
                + ", lock overlay " + state(activity, R.id.lockLayout));
    }

    /**
     * VISIBLE prints as shown; INVISIBLE and GONE both print as hidden.
     */
    private static String state(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
