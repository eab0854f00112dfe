/*
 * Checks the bridge's image cache against a local MockWebServer, which answers each URL with bytes
 * ending in that URL's version digit. The first img/load for a key answers an empty, no-cache body
 * and fetches the image in the background into a Realm ImageCache record. Later loads with the
 * same update key answer a base64 data URL from the store without another fetch. A new update key
 * fetches again, and img/clear removes the record.
 */
package jp.quatedor.giants.stars;

import static jp.quatedor.giants.stars.AppTestSupport.call;
import static jp.quatedor.giants.stars.AppTestSupport.launch;
import static jp.quatedor.giants.stars.AppTestSupport.request;
import static jp.quatedor.giants.stars.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.realm.Realm;
import jp.quatedor.giants.stars.Model.realm.ImageCache;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void imageIsFetchedOnceThenAnsweredFromTheStore() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The version is the last character of the path, the digit of the v parameter, so
                // each URL gets distinct bytes.
                String version = request.getPath().substring(request.getPath().length() - 1);
                return new MockResponse().setBody(new Buffer().write(image(version)));
            }
        });
        server.start();
        MainActivity activity = launch().get();
        String src = URLEncoder.encode(server.url("/img/logo.png?v=1").toString(), "UTF-8");
        // The source URL is percent-encoded so its own query stays inside one src parameter. k
        // names the stored record, u is its update key, and c is the type that ends up in the data
        // URL.
        String load = "https://client-func/img/load?src=" + src + "&k=logo&c=png&u=";

        // request is used instead of call so the immediate answer is checked before any posted
        // work runs. waitFor then lets the background fetch save the record.
        WebResourceResponse first = request(activity, load + "1");
        assertEquals("", AppTestSupport.body(first));
        assertEquals("no-cache", first.getResponseHeaders().get("Pragma"));
        waitFor(() -> stored("1"));
        assertEquals("data:image/png;base64," + Base64.encodeToString(image("1"), Base64.NO_WRAP), call(activity, load + "1"));
        // A single server hit shows that the second answer came from the store.
        assertEquals(1, server.getRequestCount());

        String src2 = URLEncoder.encode(server.url("/img/logo.png?v=2").toString(), "UTF-8");
        String load2 = "https://client-func/img/load?src=" + src2 + "&k=logo&c=png&u=2";
        assertEquals("", call(activity, load2));
        waitFor(() -> stored("2"));
        assertEquals("data:image/png;base64," + Base64.encodeToString(image("2"), Base64.NO_WRAP), call(activity, load2));
        // load_async answers with an empty body even when the image is already stored.
        assertEquals("", call(activity, "https://client-func/img/load_async?src=" + src2 + "&k=logo&c=png&u=2"));

        assertEquals("", call(activity, "https://client-func/img/clear"));
        assertNull(Realm.getDefaultInstance().where(ImageCache.class).equalTo("key", "logo").findFirst());
        assertEquals("", call(activity, load2));
        waitFor(() -> stored("2"));
        // After the clear, the image is fetched again, making three fetches in all: v=1 once and
        // v=2 twice.
        assertEquals(3, server.getRequestCount());
    }

    private static byte[] image(String version) {
        return ("\u0089PNG image " + version).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static boolean stored(String updateKey) {
        // True only once the record for key logo exists with the given update key.
        ImageCache cache = Realm.getDefaultInstance().where(ImageCache.class).equalTo("key", "logo").findFirst();
        return cache != null && updateKey.equals(cache.getUpdateKey());
    }
}
