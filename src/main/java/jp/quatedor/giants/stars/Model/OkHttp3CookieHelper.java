package jp.quatedor.giants.stars.Model;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Collects cookies (the WebView's, for example) for a URL and hands them to okhttp3 as a
 * CookieJar, which sends each one with the requests to that URL's host.
 */
public class OkHttp3CookieHelper {
    private final List<Cookie> cookies = new ArrayList<>();

    public void setCookie(String url, String name, String value) {
        cookies.add(new Cookie.Builder()
                .hostOnlyDomain(HttpUrl.get(url).host())
                .name(name)
                .value(value)
                .build());
    }

    public CookieJar cookieJar() {
        return new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                // 送るだけで、サーバーからのCookieは保持しない
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> matched = new ArrayList<>();
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        matched.add(cookie);
                    }
                }
                return matched;
            }
        };
    }
}
