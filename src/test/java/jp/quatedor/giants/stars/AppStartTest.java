/*
 * Checks the app's cold start under Robolectric. The launcher intent brings up MainActivity with
 * the footer shown, the home badge hidden and the web view's user agent set. Window focus shows
 * the splash image until 800 ms of main-looper time pass, and the activity asks for fine location.
 * Only after the permission answer is passed back does the web view get HTML that builds a form
 * posting to the init URL.
 */
package jp.quatedor.giants.stars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import jp.quatedor.giants.stars.Util.HttpConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartShowsTheAppAndPostsTheUuidFormAfterThePermissionAnswer() {
        CCApplication app = (CCApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerLayout2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_tab_badge2).getVisibility());
        WebView webView = activity.findViewById(R.id.webView);
        // The user agent string must end with the app's marker, which carries its version, build
        // number and OS.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" GCC/1.6.1 ( ver:106010 os:Android )"));

        // Focus is what brings up the splash, and idling the main looper for 800 ms of simulated
        // time lets the work that hides it run.
        controller.windowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashImageView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashImageView).getVisibility());

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code comes from the recorded request so the activity matches the answer to
        // its own prompt. The grant is what leads to the form load checked below.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        String html = shadowOf(webView).getLastLoadData().data;
        assertTrue(html, html.contains("form.setAttribute(\"action\",\"" + HttpConfig.URL_INIT + "\")"));
        assertTrue(html, html.contains("form.setAttribute(\"method\",\"post\")"));
    }
}
