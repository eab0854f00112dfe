package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.launch;
import static jp.quatedor.giants.stars.AppTestSupport.waitFor;
import static jp.quatedor.giants.stars.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.quatedor.giants.stars.Util.HttpConfig;
import jp.quatedor.giants.stars.Util.UploadImage.CardCollectionApiResult;
import jp.quatedor.giants.stars.Util.UploadImage.UploadProfileImageApi;
import jp.quatedor.giants.stars.Util.UploadImage.UploadProfileImageApiResult;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The profile page's photo change: the chooser, the picked image's upload, the page's reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfilePhotoTest.ChooserResult.class)
public class ProfilePhotoTest {
    /**
     * Stored as ISO-8859-1, so each char becomes one byte and a body read back with the same
     * charset contains this string exactly.
     */
    private static final String PHOTO = "\u0089PNG photo bytes";

    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches each test's temporary external folder; a device's folder stays put.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Port 80, where the upload requests arrive in these tests.
        server.start(80);
        controller = launch();
        activity = controller.get();
        webView = webView(activity);
        // Three cookies, of which the upload sends only PHPSESSID and sid, as the Cookie
        // assertions below show.
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=session-3");
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "sid=77");
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "theme=dark");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void pickedImageIsUploadedWithTheSessionThenThePageReloads() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"uploadResult\":\"ok\",\"message\":\"updated\"}"));
        // True means the app handles the custom-scheme link itself instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "giantsstarsapp://profile_photo"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps a gallery request for any image type and adds the camera as its first
        // initial intent.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes into a content URI of the app's FileProvider, not into a plain file
        // path.
        assertEquals("jp.quatedor.giants.stars.fileprovider", output.getAuthority());

        // A gallery pick comes back as the result's data URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked("picked.png")));
        // One reload marks the end of a successful upload.
        waitFor(() -> shadowOf(webView).getReloadInvocations() == 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("/profile/upload_image", request.getPath());
        // theme=dark from setUp is absent: only the two session cookies are forwarded.
        assertEquals("PHPSESSID=session-3; sid=77", request.getHeader("Cookie"));
        assertTrue(request.getHeader("User-Agent").endsWith(" GCC/1.6.1 ( ver:106010 os:Android )"));
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        // The multipart part is photo, named profile.png for a gallery image; the camera case
        // below gets profile.jpg.
        assertTrue(body, body.contains("name=\"photo\"; filename=\"profile.png\"\r\nContent-Type: image/png"));
        assertTrue(body.contains(PHOTO));
    }

    @Test
    public void cameraPictureIsUploadedAndFailuresKeepThePage() throws Exception {
        // Finishing the profile URL makes the app inject the script that calls the bridge.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HttpConfig.URL_PROFILE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.JsBridge.onClickFileUpload()"));
        Object bridge = shadowOf(webView).getJavascriptInterface("JsBridge");
        bridge.getClass().getMethod("onClickFileUpload").invoke(bridge);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A second click right after the first must not open another chooser.
        bridge.getClass().getMethod("onClickFileUpload").invoke(bridge);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(next == null || !Intent.ACTION_CHOOSER.equals(next.intent.getAction()));

        // Waits a second before the WebView's own file chooser, since the quick second click above
        // opened none.
        Thread.sleep(1000);
        Uri[][] chosen = {{Uri.EMPTY}};
        // chosen[0] starts non-null, so reading null shows the WebView's callback was answered
        // with null at once while the app started its own chooser.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null));
        assertEquals(null, chosen[0]);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo where the camera would have, into the DCIM file named by the output
        // URI's last segment.
        File taken = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), output.getLastPathSegment());
        Files.write(taken.toPath(), PHOTO.getBytes(StandardCharsets.ISO_8859_1));
        // A 500 answer: the upload is made but counts as failed.
        server.enqueue(new MockResponse().setResponseCode(500));
        // Null data means the camera path, so the taken file is sent, as profile.jpg.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getBody().readString(StandardCharsets.ISO_8859_1).contains("filename=\"profile.jpg\""));

        // Two more outcomes follow: a network failure with the server shut down, then a cancel;
        // with the 500 above, none of the three reloads the page.
        server.shutdown();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked("again.png")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // Gives the background upload attempts time to end before the reload count is read.
        Thread.sleep(500);
        AppTestSupport.idle();
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void cameraPictureIsUploadedWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"uploadResult\":\"ok\"}"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "giantsstarsapp://profile_photo");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), output.getLastPathSegment());
        Files.write(taken.toPath(), PHOTO.getBytes(StandardCharsets.ISO_8859_1));

        // The camera result reaches a new activity, so the output location must outlive recreation
        // for the file to be found and sent.
        MainActivity recreated = controller.recreate().get();
        recreated.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(webView(recreated)).getReloadInvocations() == 1);
        assertTrue(server.takeRequest().getBody().readString(StandardCharsets.ISO_8859_1).contains(PHOTO));
    }

    @Test
    public void uploadSendsWholeCookiesReadsUtf8RepliesAndStopsOnAnUnreadablePhoto() throws Exception {
        // PHPSESSID now holds '=' and theme is emptied; the expected header keeps the value whole
        // and still leaves theme out.
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "PHPSESSID=c2Vzc2lvbg==");
        CookieManager.getInstance().setCookie(HttpConfig.URL_BASE, "theme=");
        // text/plain with no charset: the non-ASCII message must still come back intact, so the
        // reply is read as UTF-8.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain")
                .setBody("{\"uploadResult\":\"ok\",\"message\":\"更新しました\"}"));
        CardCollectionApiResult<UploadProfileImageApiResult> result = new UploadProfileImageApi(activity, picked("utf8.png")).request();
        assertEquals("更新しました", result.getBody().getMessage());
        assertEquals("PHPSESSID=c2Vzc2lvbg==; sid=77", server.takeRequest().getHeader("Cookie"));

        File missing = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "missing.jpg");
        Uri unreadable = FileProvider.getUriForFile(activity, "jp.quatedor.giants.stars.fileprovider", missing);
        // A URI to a file that does not exist gives ERROR_UNKNOWN without any request, so the
        // count stays at the 1 from above.
        assertEquals(CardCollectionApiResult.Status.ERROR_UNKNOWN, new UploadProfileImageApi(activity, unreadable).request().getStatus());
        assertEquals(1, server.getRequestCount());
    }

    private Uri picked(String name) throws Exception {
        // Puts PHOTO into a DCIM file and returns its FileProvider URI, as a gallery pick would
        // deliver it.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), name);
        Files.write(file.toPath(), PHOTO.getBytes(StandardCharsets.ISO_8859_1));
        return FileProvider.getUriForFile(activity, "jp.quatedor.giants.stars.fileprovider", file);
    }

    /** The WebView's parsing of a chooser result, which Robolectric leaves to a missing WebView provider. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the data URI alone on RESULT_OK; a cancel, or a camera result with no data,
            // gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
