/*
 * Copies the server session cookie between the Android WebView cookie store and an Apache
 * HttpClient cookie store, so both hold the same session. Both directions work on the configured
 * host: copied cookies are scoped to "." plus HOST, and WebView cookies are read for URL_BASE.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import jp.quatedor.giants.stars.Util.HttpConfig;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SessionSync
{
  private final String yourDomain;
  private final String cookieDomain;
  private final String cookieUrl;
  /**
   * Name of the cookie copied in both directions; webView2HttpClient also accepts "sid".
   */
  private final String sessid = "PHPSESSID";

  public SessionSync(String host)
  {
    this.yourDomain = HttpConfig.HOST;
    // For host "h" this gives ".h", a domain value that also matches subdomains of h.
    this.cookieDomain = ("." + this.yourDomain);

    this.cookieUrl = HttpConfig.URL_BASE;
  }

  public void httpClient2WebView(DefaultHttpClient httpClient) {
    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
    CookieManager cookieManager = CookieManager.getInstance();
    for (Cookie cookie : cookies) {
      // Keeps only PHPSESSID cookies whose domain string contains ".h"; a cookie stored with the
      // bare domain "h" does not contain it and is skipped.
      if ((cookie.getDomain().indexOf(this.cookieDomain) < 0) || 
        (!this.sessid.equals(cookie.getName())))
        continue;
      String cookieValue = cookie.getName() + "=" + cookie.getValue();
      cookieManager.setCookie(this.cookieDomain, cookieValue);

      // Flushes the WebView cookie store after each copied cookie.
      CookieSyncManager.getInstance().sync();
    }
  }

  public void webView2HttpClient(DefaultHttpClient httpClient)
  {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(this.cookieUrl);

    if (!TextUtils.isEmpty(cookies))
    {
      String[] pairs = cookies.split(";");
      for (String nvpair : pairs)
      {
        // Splits at the first "=" only, so a value containing "=" stays whole; an entry without
        // "=" is skipped.
        String[] nameAndValue = nvpair.trim().split("=", 2);
        if (nameAndValue.length < 2) {
          continue;
        }
        String name = nameAndValue[0];
        String value = nameAndValue[1];

        if ((this.sessid.equals(name)) || ("sid".equals(name)))
        {
          BasicClientCookie cookie = new BasicClientCookie(name, value);
          // Domain and path are set here because the WebView string carries only names and values;
          // path "/" makes the cookie go with every request to the host.
          cookie.setDomain(this.cookieDomain);
          cookie.setPath("/");
          httpClient.getCookieStore().addCookie(cookie);
        }
      }
    }
  }
}
