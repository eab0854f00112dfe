/*
 * Holds one OkHttpClient, created when the class loads, which callers reach through getInstance
 * and share.
 */
package jp.quatedor.giants.stars.Util;

import okhttp3.OkHttpClient;

/**
 * The app's one shared okhttp3 client.
 */
public class OkHttpUtil {
    private static OkHttpUtil singleton = new OkHttpUtil();
    private final OkHttpClient okHttpClient = new OkHttpClient();

    private OkHttpUtil() {}
    public static OkHttpUtil getInstance() { return singleton; }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
