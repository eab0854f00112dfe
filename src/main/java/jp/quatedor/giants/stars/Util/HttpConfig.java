package jp.quatedor.giants.stars.Util;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.R;

public class HttpConfig {

    public final static String BASE64_PUBLIC_KEY = CCApplication.getInstance().getString(R.string.BASE64_PUBLIC_KEY);

    /**
     * When false, UpdateFCMDeviceTokenTask adds no Basic authenticator, while
     * AbstractCardCollectionApi sets the Basic credentials either way.
     */
    public final static boolean BASIC_AUTH_ENABLED = CCApplication.getInstance().getResources().getBoolean(R.bool.BASIC_AUTH_ENABLED);
    public final static String BASIC_AUTH_ID = CCApplication.getInstance().getString(R.string.BASIC_AUTH_ID);
    public final static String BASIC_AUTH_PASS = CCApplication.getInstance().getString(R.string.BASIC_AUTH_PASS);
    public final static String SCHEME = CCApplication.getInstance().getString(R.string.SCHEME);
    public final static String HOST = CCApplication.getInstance().getString(R.string.HOST);
    public final static String SCHEME_HOST = SCHEME + "://" + HOST;
    public final static String URL_INIT = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_INIT);
    public final static String URL_MENU = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_MENU);
    public final static String URL_HERO = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_HERO);
    public final static String URL_PAYMENT = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_PAYMENT);
    /**
     * UpdateFCMDeviceTokenTask also uses this URL to look up WebView cookies, so the session
     * cookie must be visible for this path.
     */
    public final static String URL_PN_DEVICE_TOKEN = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_PN_DEVICE_TOKEN);
    public final static String URL_PRESENT = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_PRESENT);
    public final static String URL_PROFILE = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_PROFILE);
    public final static String URL_HOLDER = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_HOLDER);
    public final static String URL_RANKING = SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_RANKING);
    public final static String URL_SEND_LOGS= SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_SEND_LOGS);
    /**
     * SessionSync reads the WebView cookies for this URL when copying the session into an
     * HttpClient.
     */
    public final static String URL_BASE= SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_BASE);
    public final static String URL_COLLABO= SCHEME_HOST + CCApplication.getInstance().getString(R.string.URL_PATH_COLLABO);
}
