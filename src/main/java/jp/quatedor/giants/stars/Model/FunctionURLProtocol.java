package jp.quatedor.giants.stars.Model;

import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.Model.realm.ImageCache;
import jp.quatedor.giants.stars.Util.OkHttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every member is static, so all callers share delegate, the only mutable field.
 */
public class FunctionURLProtocol {
    private static final String CLIENT_FUNCTION_HOST_UUID = "uuid";
    private static final String CLIENT_FUNCTION_HOST_FOOTER = "footer";
    private static final String CLIENT_FUNCTION_HOST_STORE = "store";
    private static final String CLIENT_FUNCTION_HOST_APP = "app";
    private static final String CLIENT_FUNCTION_HOST_IMAGE = "img";
    private static final String CLIENT_FUNCTION_HOST = "client-func";
    private static final String CLIENT_FUNCTION_SCHEME = "https";
    /**
     * The app sets this to receive actions. Posted runnables read it when they run, not when the
     * request arrives, so setting or clearing it in between decides whether the action happens;
     * the request still gets "yes".
     */
    public static FunctionURLProtocolDelegate delegate;

    private static final String CLIENT_FUNCTION_SCHEME_HOST =
            CLIENT_FUNCTION_SCHEME+"://"+CLIENT_FUNCTION_HOST;

    public static boolean canInitWithURI(String url){
        if(url != null && url.startsWith(CLIENT_FUNCTION_SCHEME_HOST)){
            return true;
        }
        return false;
    }

    public static WebResourceResponse startLoading(String uri, final WebViewClient webViewClient){
        try {
            String[] parameter;
            URI url = new URI(uri);
            String path = url.getPath();
            // Drops the leading slash so that split puts the group first instead of an empty
            // string.
            if(path.startsWith("/")) {
                path = path.substring(1);
            }
            parameter = path.split("/");
            // Exactly two segments are required: "footer" or "footer/show/x" fail. "footer/show/"
            // still passes because split drops trailing empty strings.
            if(parameter.length != 2){
                return sendResponse("Bad Request",false,webViewClient);
            }
            String host = parameter[0];
            String action = parameter[1];
            HashMap<String,String> paramDic = new HashMap<>();
            String[] splitQueryStrings;
            // The raw query is split first and each part decoded afterwards, so an encoded & or =
            // inside a value does not break the pairs.
            if(url.getRawQuery() != null && url.getRawQuery().length() > 0){
                splitQueryStrings = url.getRawQuery().split("&");
            }else{
                splitQueryStrings = new String[0];
            }

            for(String p : splitQueryStrings){
                // Only parts of the form key=value survive: "a", "a=" (split drops the trailing
                // empty string) and "a=b=c" are all skipped.
                String[] keyVals = p.split("=");
                if(keyVals.length != 2){
                    continue;
                }
                // Keys and values are decoded as UTF-8, so "+" becomes a space. A repeated key
                // keeps its last value.
                paramDic.put(URLDecoder.decode(keyVals[0],"UTF-8"),
                        URLDecoder.decode(keyVals[1],"UTF-8"));
            }
            if(host == null || action == null){
                return sendResponse("Bad Request",false,webViewClient);
            }

            if(host.equals(CLIENT_FUNCTION_HOST_UUID)){
                return execUUID(action,paramDic,webViewClient);
            }
            if(host.equals(CLIENT_FUNCTION_HOST_FOOTER)){
                return execFooter(action,paramDic,webViewClient);
            }
            if(host.equals(CLIENT_FUNCTION_HOST_STORE)){
                return execStore(action,paramDic,webViewClient);
            }
            if(host.equals(CLIENT_FUNCTION_HOST_APP)){
                return execApp(action,paramDic,webViewClient);
            }
            if(host.equals(CLIENT_FUNCTION_HOST_IMAGE)){
                return execImage(action,paramDic,webViewClient);
            }
            return sendResponse("Bad Request",false,webViewClient);
        } catch (URISyntaxException e) {
            return sendResponse("Bad Request",false,webViewClient);
        } catch (UnsupportedEncodingException e) {
            return sendResponse("Bad Request",false,webViewClient);
        }
    }

    /**
     * Builds a 200 "OK" response when success is true and a 400 "NG" response otherwise. A null
     * body becomes an empty body. The body bytes come from the platform default charset, which is
     * UTF-8 on Android, matching the declared encoding.
     */
    private static WebResourceResponse sendResponse(String body, boolean success, final WebViewClient webViewClient) {
        if(body == null){
            body = "";
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(body.getBytes());
        Map<String,String> map = new HashMap<>();
        // Lets a page of any origin read the response body.
        map.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse("text/plain","UTF-8",success?200:400,success?"OK":"NG",map,inputStream);
    }

    /**
     * Same as sendResponse, with headers added so that the WebView does not reuse this response
     * for the same URL.
     */
    private static WebResourceResponse sendResponseNoCache(String body, boolean success, final WebViewClient webViewClient) {
        if(body == null){
            body = "";
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(body.getBytes());
        Map<String,String> map = new HashMap<>();
        map.put("Access-Control-Allow-Origin", "*");
        map.put("Pragma", "no-cache");
        // An expiry date in the past marks the response as already stale.
        map.put("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
        return new WebResourceResponse("text/plain","UTF-8",success?200:400,success?"OK":"NG",map,inputStream);
    }

    private static WebResourceResponse execUUID(String action, HashMap<String, String> paramDic, WebViewClient webViewClient) {
        if ("get".equals(action)) {
            // Returns the account UUID as the plain-text body.
            return sendResponse(AccountManager.getInstance().getUUID(), true, webViewClient);
        } else if ("replace".equals(action)) {
            // replace and clear only write a log line and report "yes"; the UUID is left
            // unchanged.
            Log.d("gcc", "UUIDの書き換え機能はlive/release/stage環境では動作しません");
            return sendResponse("yes", true, webViewClient);
        } else if ("clear".equals(action)) {
            Log.d("gcc", "UUIDのクリア機能はlive/release/stage環境では動作しません");
            return sendResponse("yes", true, webViewClient);
        }
        return sendResponse("Bad Request", false, webViewClient);
    }

    private static WebResourceResponse execFooter(String action, final HashMap<String, String> paramDic, WebViewClient webViewClient) {
        if ("show".equals(action)) {
            // The delegate is called on the main thread through the application's handler. The
            // response is returned before that runs.
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        // Animation defaults to on; only animate=no turns it off, and a missing
                        // key animates.
                        boolean isAnimate = !"no".equals(paramDic.get("animate"));
                        delegate.functionURLProtocolFooterHidden(false, isAnimate);
                    }
                }
            });
            return sendResponse("yes", true, webViewClient);
        } else if ("hide".equals(action)) {
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        boolean isAnimate = !"no".equals(paramDic.get("animate"));
                        delegate.functionURLProtocolFooterHidden(true, isAnimate);
                    }
                }
            });
            return sendResponse("yes", true, webViewClient);
        } else if ("set_badge".equals(action)) {
            // Both values are passed through as text here; index is turned into an int only inside
            // the runnable on the main thread.
            final String index = paramDic.get("index");
            final String value = paramDic.get("value");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null) {
                        delegate.functionURLProtocolFooterBadge(Integer.parseInt(index), value);
                    }
                }
            });
            return sendResponse("yes", true, webViewClient);
        }
        return sendResponse("Bad Request",false,webViewClient);
    }

    private static WebResourceResponse execStore(String action, HashMap<String, String> paramDic, WebViewClient webViewClient)  {
        // Unlike the footer actions, payment calls the delegate directly on the thread serving the
        // request. With no delegate set, it falls through to a Bad Request response.
        if("payment".equals(action)){
            if(delegate != null) {
                String product_id = paramDic.get("product_id");
                delegate.functionURLProtocolStorePayment(product_id);
                return sendResponse("yes", true, webViewClient);
            }
        }
        return sendResponse("Bad Request",false,webViewClient);
    }

    private static WebResourceResponse execApp(String action, HashMap<String, String> paramDic, WebViewClient webViewClient) {
        if ("quit".equals(action)) {
            // Ends this app's own process.
            android.os.Process.killProcess(android.os.Process.myPid());
            return sendResponse("yes",true,webViewClient);
        } else if("can_call_api".equals(action)){
            // Only can=yes gives true; any other value or a missing key gives false.
            final boolean isCan = "yes".equals(paramDic.get("can"));
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.functionURLProtocolAppCanCallApi(isCan);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("confirm_push_notification".equals(action)){
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppConfirmPushNotification();
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("open_url".equals(action)){
            // A missing url or cant_open_msg is passed to the delegate as null.
            final String urlStr = paramDic.get("url");
            final String msg = paramDic.get("cant_open_msg");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppOpenUrl(urlStr,msg);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("set_clipboard".equals(action)){
            final String textStr = paramDic.get("text");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppSetClipboard(textStr);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("get_notification_status".equals(action)){
            // The callback string is handed over unchanged for the delegate to use when reporting
            // the status.
            final String callbackStr = paramDic.get("callback");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppGetNotificationStatus(callbackStr);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("open_notification_settings".equals(action)){
            final String callbackStr = paramDic.get("callback");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppOpenNotificationSettings(callbackStr);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("launch".equals(action)){
            final String appStr = paramDic.get("app");
            final String packageStr = paramDic.get("package");
            final String storeStr = paramDic.get("store");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppLaunch(appStr,packageStr,storeStr);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("is_install".equals(action)){
            // Answered synchronously: "yes" only when a delegate exists and reports the scheme
            // installed, otherwise "no". A missing or empty app_scheme falls through to Bad
            // Request.
            if(paramDic.get("app_scheme") != null && paramDic.get("app_scheme").length() > 0) {
                return sendResponse(delegate == null || !delegate.functionIsAppInstall(paramDic.get("app_scheme")) ? "no" : "yes", true, webViewClient);
            }
        }else if("delete_account".equals(action)){
            final String new_uuid = paramDic.get("uuid");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppDeleteAccountWithNewUUID(new_uuid);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("review".equals(action)){
            final String durationStr = paramDic.get("duration");
            // Absent duration or mode count as 0. Both are parsed here, before posting, so a
            // non-numeric value throws on the request thread.
            final int duration = durationStr!=null?Integer.parseInt(durationStr):0;

            final String modeStr = paramDic.get("mode");
            final int mode = modeStr!=null?Integer.parseInt(modeStr):0;
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppReviewWithDurationAndMode(duration,mode);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }else if("open_app_details_settings".equals(action)){
            final String callbackStr = paramDic.get("callback");
            CCApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null){
                        delegate.functionURLProtocolAppOpenAppDetailsSettings(callbackStr);
                    }
                }
            });
            return sendResponse("yes",true,webViewClient);
        }
        return sendResponse("Bad Request",false,webViewClient);
    }

    private static WebResourceResponse execImage(String action, HashMap<String, String> paramDic, WebViewClient webViewClient) {
        if("load".equals(action)){
            // src is the download URL, k the cache key, c the content-type text stored with the
            // image, and u the update key compared with the cached one.
            String base64Str = loadCacheImageSync(paramDic.get("src"),paramDic.get("k"),paramDic.get("c"),paramDic.get("u"));
            // 画像がまだ無い場合は WebView にキャッシュさせない
            if("".equals(base64Str)){
                // An empty string means the image is not cached yet. Stopping the WebView from
                // caching this empty answer lets a later request pick up the image once the
                // download has stored it.
                return sendResponseNoCache(base64Str,true,webViewClient);
            }else {
                return sendResponse(base64Str, true, webViewClient);
            }
        } else if("load_async".equals(action)){
            // load_async does no work and always answers an empty success.
            return sendResponse("",true,webViewClient);
        } else if("clear".equals(action)){
            // Deletes the Realm described by a default-built configuration, which holds the image
            // cache.
            Realm.deleteRealm(new RealmConfiguration.Builder().build());
            return sendResponse("",true,webViewClient);
        }

        return sendResponse("Bad Request",false,webViewClient);
    }

    /**
     * Returns a data URI for a cached image, or an empty string while the image is missing, stale
     * or stored empty. Example: no row for key "a" means a download is queued and "" comes back at
     * once. The next call with the same update key finds the stored row.
     */
    private static String loadCacheImageSync(String url,String key, String contentsType,String updateKey){
        // This instance belongs to the calling thread and is closed in the finally block. The
        // network callback opens its own because Realm instances are bound to one thread.
        Realm realm = Realm.getDefaultInstance();
        StringBuffer data = new StringBuffer();
        try {
            ImageCache imageCache = realm.where(ImageCache.class).equalTo("key", key).findFirst();
            // A changed update key is handled like a miss: the image is downloaded again and the
            // row replaced.
            if (imageCache == null || !imageCache.getUpdateKey().equals(updateKey)) {
                // キャッシュが無い、または更新キーが変わった場合は非同期で取得して保存する
                ImageCache tag = new ImageCache(key, updateKey, contentsType, "");
                final Request request = new Request.Builder()
                        .url(url)
                        .tag(tag)
                        .build();

                OkHttpClient client = OkHttpUtil.getInstance().getOkHttpClient();
                // The call is queued, not executed, so this method returns "" without waiting for
                // the download.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Nothing is stored on failure, so the next load for this key tries again.
                        return;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An unsuccessful HTTP status also stores nothing and closes the response.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }

                        String base64 = "";
                        if (response.body() != null) {
                            // 300KB を超える画像は空の値で保存する
                            if (response.body().contentLength() > (1024L * 300L)) {
                                Log.d("gcc","orver xxxKB");
                                response.close();
                            } else {
                                base64 = Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP);
                            }
                        }

                        ImageCache realmData =  (ImageCache)call.request().tag();
                        realmData.setValue(base64);

                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        try {
                            // Inserts the row, or updates the existing object with the same
                            // primary key, inside one transaction. The finally block closes the
                            // instance even if the write throws.
                            realm.copyToRealmOrUpdate(realmData);
                            realm.commitTransaction();
                        } finally {
                            realm.close();
                        }
                    }
                });
            } else if (imageCache.getValue().length() == 0){
                data.append("");
            } else{
                // The stored content-type text is placed between "data:" and "base64,", followed
                // by the Base64 value.
                data.append("data:"+imageCache.getContentsTypeHeader()+"base64,");
                data.append(imageCache.getValue());
            }
        } finally {
            realm.close();
        }
        return data.toString();
    }
}
