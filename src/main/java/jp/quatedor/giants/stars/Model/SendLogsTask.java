/*
 * Posts a uuid and a block of log text as a form to the log endpoint on a background thread and
 * reports the result through two overridable hooks. A JSON reply whose success value is 1 calls
 * onSuccess; anything else calls onFailure, including network errors and replies that are not
 * JSON.
 */
package jp.quatedor.giants.stars.Model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.Util.HttpConfig;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

public class SendLogsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both fields are sent exactly as given, as the form fields "uuid" and "logs".
     */
    String uuid;
    String logs;

    public SendLogsTask(String _uuid, String _logs) {
        uuid = _uuid;
        logs = _logs;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        try {
            Log.d("hcc", "SendLogsTask doInBackground START");
            FormBody body = new FormBody.Builder()
                    .add("uuid", this.uuid)
                    .add("logs", this.logs)
                    .build();
            Request request = new Request.Builder()
                    .url(HttpConfig.URL_SEND_LOGS)
                    .header("Accept", "application/json")
                    .post(body)
                    .header("User-Agent", CCApplication.getInstance().getUserAgent())
                    .build();

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // The Basic credentials are added only after the server answers with a 401 challenge.
            if (HttpConfig.BASIC_AUTH_ENABLED) {
                clientBuilder.authenticator(new Authenticator() {
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(HttpConfig.BASIC_AUTH_ID, HttpConfig.BASIC_AUTH_PASS);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                });
            }

            OkHttpClient client = clientBuilder.build();
            Call call = client.newCall(request);

            // コネクトの実行
            Response response = call.execute();

            // 接続の評価
            String json = response.body().string();

            JSONObject j = new JSONObject(json);

            // 送信の成功
            if (j.has("success") && j.getInt("success") == 1) {
                onSuccess();
            } else {
                onFailure();
            }

        } catch(Exception e) {
            Log.d("fcc", "SendLogsTask doInBackground ERROR " + e.getMessage());
            onFailure();
        }
        Log.d("fcc", "SendLogsTask doInBackground FINISH");
        return null;
    }

    /**
     * Runs on the worker thread, not the main thread, so any override that touches the UI must
     * post to the main thread itself.
     */
    protected void onSuccess() {
        // 何もしない
    }

    /**
     * Also called from the catch block, so an override is reached once on every failure path.
     */
    protected void onFailure() {
        // 何もしない
    }




}
