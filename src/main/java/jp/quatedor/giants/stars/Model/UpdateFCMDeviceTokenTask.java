/*
 * Sends the device's push token to the server's device-token endpoint on a background thread,
 * reusing the session cookies the WebView already holds for that URL. doInBackground builds a form
 * POST and copies the WebView cookies into an OkHttp cookie jar. When the config flag is on, it
 * adds Basic credentials in answer to a server challenge, then reads the JSON reply. Subclasses
 * override the empty onSuccess and onFailure hooks, which run on the worker thread, not the UI
 * thread.
 */
package jp.quatedor.giants.stars.Model;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.Util.HttpConfig;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;
import org.riversun.okhttp3.OkHttp3CookieHelper;

public class UpdateFCMDeviceTokenTask extends AsyncTask<Void, Void, Void> {

    /**
     * Form value sent as device_token; set once by the constructor and never changed.
     */
    String token;

    public UpdateFCMDeviceTokenTask(String token) {
        super();

        this.token = token;
    }

    /**
     * Three cases end in onFailure: no WebView cookie for the URL, any exception on the way, or a
     * reply whose "success" is not the integer 1.
     */
    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            Log.d("gcc", "UpdateFCMDeviceTokenTask doInBackground START");

            // リクエストバディをつくろう
            FormBody.Builder builder = new FormBody.Builder().add("device_token", token);
            RequestBody body = builder.build();

            // リクエストをつくろう
            Request.Builder requestBuilder = new Request.Builder().url(HttpConfig.URL_PN_DEVICE_TOKEN)
                    .header("Accept", "application/json").post(body);
            requestBuilder.header("User-Agent", CCApplication.getInstance().getUserAgent());
            final Request request = requestBuilder.build();

            // Webviewで処理済のCookie情報を取り出す
            OkHttp3CookieHelper cookieHelper = new OkHttp3CookieHelper();
            // getCookie returns the WebView cookies for the URL as one "name=value; name2=value2"
            // string, or null when there are none. Without them the server would see no session,
            // so the task stops here and the FINISH log line is not written.
            String rawCookieString = CookieManager.getInstance().getCookie(HttpConfig.URL_PN_DEVICE_TOKEN);
            if (rawCookieString == null) {
                Log.d("cc", "UpdateFCMDeviceTokenTask doInBackground ERROR cookie == null.");
                onFailure();
                return null;    /* ここで終了 */
            }

            // Cookie情報をcookieJarにセット
            String[] rawCookieParams = rawCookieString.split(";");
            // Each "name=value" pair is copied into the cookie jar, split at the first "=" only so
            // that a value holding "=" or an empty value stays whole. A pair without "=" is skipped.
            for (String rawCookieParam : rawCookieParams) {
                String[] rawCookieNameAndValue = rawCookieParam.trim().split("=", 2);
                if (rawCookieNameAndValue.length < 2) {
                    continue;
                }
                cookieHelper.setCookie(HttpConfig.URL_PN_DEVICE_TOKEN, rawCookieNameAndValue[0], rawCookieNameAndValue[1]);
            }

            // Clientをつくろう
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.cookieJar(cookieHelper.cookieJar());
            // BASIC認証のログイン情報をつくる
            if (HttpConfig.BASIC_AUTH_ENABLED) {
                // OkHttp calls authenticate only after a 401 challenge, then resends the original
                // request with the Basic header added. With the flag off, a 401 reply is returned
                // as is and its body goes to the JSON parse below.
                clientBuilder.authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(HttpConfig.BASIC_AUTH_ID, HttpConfig.BASIC_AUTH_PASS);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                });
            }
            OkHttpClient client = clientBuilder.build();

            Response response = client.newCall(request).execute();
            // string() reads the whole body into memory and closes it. A body that is not JSON
            // makes the JSONObject constructor throw, which lands in the catch and calls
            // onFailure.
            final String responseBody = response.body().string();

            // 実行結果を取り出してJSON形式にする
            final JSONObject obj = new JSONObject(responseBody);
            // Only a "success" value of 1 counts: {"success":1} succeeds, while {"success":0} or
            // {} fails.
            if (obj.has("success") && obj.getInt("success") == 1) {
                onSuccess();
            } else {
                onFailure();
            }
        } catch (Exception e) {
            Log.d("gcc", "UpdateFCMDeviceTokenTask doInBackground ERROR " + e.getMessage());
            onFailure();
        }
        Log.d("gcc", "UpdateFCMDeviceTokenTask doInBackground FINISH");
        return null;
    }

    /**
     * Hook for subclasses, called on the background thread after a successful reply; empty here.
     */
    protected void onSuccess() {
    }

    /**
     * Hook for subclasses, called on the background thread for each failure case; empty here.
     */
    protected void onFailure() {
    }
}
