/*
 * Gives the tests a launched MainActivity and acts as the WebView towards it. Requests are built
 * by hand and passed to the activity's WebViewClient.shouldInterceptRequest, and response bodies
 * are read back as UTF-8 text. The activity hands work to the main thread and to background
 * threads, so call and waitFor run the main looper before results are read. waitFor polls every 20
 * ms for up to 10 seconds. A shadow records WebView.postUrl so tests can check what was posted.
 */
package jp.quatedor.giants.stars;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and plays the WebView's part towards it. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** MainActivity launched from the launcher intent, created, started and resumed. */
    static ActivityController<MainActivity> launch() {
        CCApplication app = (CCApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** A request of the page, handed to the WebViewClient as the WebView does. */
    static WebResourceResponse request(MainActivity activity, String url) {
        WebView webView = webView(activity);
        // The request is marked as not for the main frame and without a gesture, like a fetch made
        // by the page itself.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, webRequest(url, false));
    }

    static WebResourceRequest webRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            // A gesture is reported only together with a main-frame request, as for a navigation
            // the user started.
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The bridge's answer after the main thread has run what the call posted to it. */
    static String call(MainActivity activity, String url) {
        WebResourceResponse response = request(activity, url);
        // Idling first lets the work the bridge posted to the main thread finish before the body
        // is read.
        idle();
        return body(response);
    }

    static String body(WebResourceResponse response) {
        try {
            // readAllBytes consumes the stream, so the body of a given response can be read only
            // once.
            return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds: background work posts its results there. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the background work being waited for runs on
        // real threads, outside the looper's simulated clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // succeeds instead of timing out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records WebView.postUrl, which Robolectric's shadow does not. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields keep only the values of the latest call and stay null until postUrl is
         * called.
         */
        String lastPostUrl;
        byte[] lastPostData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            lastPostUrl = url;
            lastPostData = postData;
        }

        static PostRecordingWebView of(WebView webView) {
            return Shadow.extract(webView);
        }
    }
}
