/*
 * Runs one JSON API call over Apache HttpClient and wraps the outcome in a
 * CardCollectionApiResult. A subclass supplies the endpoint path, the request object and the
 * parser. request() creates a fresh client with Basic credentials, copies the WebView session
 * cookies into it, adds headers, executes the call, maps the reply and then shuts the client down.
 * The SessionSync sits in a static field shared by all instances, and each newClient() call
 * creates a new one.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.giants.stars.CCApplication;
import jp.quatedor.giants.stars.Util.HttpConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class AbstractCardCollectionApi<T> {
    protected static final String TAG = "CC_API";
    private static final String KEY_TID = "tid";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_UUID = "uuid";
    /**
     * Shared across every subclass instance; newClient() replaces it on each call, and
     * getSessionSync() only creates one when it is null.
     */
    private static SessionSync sessionSync;
    private Context context;

    public AbstractCardCollectionApi(Context context) {
        this.context = context;
    }

    /**
     * Builds a URL from the config scheme and host plus a path resource. Here path() encodes the
     * path, unlike the encodedPath() call in the private getUri().
     */
    public static Uri getUri(Context context, int resourceId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(HttpConfig.SCHEME);
        builder.authority(HttpConfig.HOST);
        builder.path(context.getResources().getString(resourceId));
        return builder.build();
    }

    protected abstract String getApiPath();
    protected abstract T parse(String json);

    protected Context getContext() {
        return context;
    }

    private String getUserAgent() {
        return CCApplication.getInstance().getUserAgent();
    }

    private DefaultHttpClient newClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(HttpConfig.BASIC_AUTH_ID, HttpConfig.BASIC_AUTH_PASS);
        // Port -1 means any port, so the credentials answer Basic challenges from HOST on every
        // port.
        AuthScope scope = new AuthScope(HttpConfig.HOST, -1);
        httpClient.getCredentialsProvider().setCredentials(scope, credentials);

        sessionSync = new SessionSync(HttpConfig.HOST);
        return httpClient;
    }

    private SessionSync getSessionSync() {
        if (sessionSync == null) {
            sessionSync = new SessionSync(HttpConfig.HOST);
        }
        return sessionSync;
    }

    private Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(HttpConfig.SCHEME);
        builder.encodedAuthority(HttpConfig.HOST);
        // getApiPath() is taken as already encoded, so a path containing spaces or other reserved
        // characters must be percent-encoded by the subclass.
        builder.encodedPath(getApiPath());
        return builder.build();
    }

    /**
     * Converts the Android Uri into the java.net.URI that the HttpClient request constructors
     * take.
     */
    protected URI getURI() {
        return URI.create(getUri().toString());
    }

    /**
     * Called once per request(), after the client exists; cookies and the User-Agent and Accept
     * headers are added afterwards by setUpHeader.
     */
    protected abstract HttpUriRequest getRequest();

    /**
     * Empty by default; subclasses that send form fields override it, and UploadProfileImageApi
     * adds each pair as a text part.
     */
    protected List<NameValuePair> getDefaultParams() {
        return new ArrayList<>();
    }

    /**
     * The cookies go into this client's own store, so this must run on the same client that
     * executes the request. setHeader replaces any User-Agent or Accept header the subclass set.
     */
    private void setUpHeader(HttpUriRequest request, DefaultHttpClient httpClient) {
        SessionSync session = getSessionSync();
        session.webView2HttpClient(httpClient);
        request.setHeader("User-Agent", getUserAgent());
        request.setHeader("Accept", "application/json");
    }

    /**
     * Handled cases return a result rather than throwing. SUCCESS carries the parsed body.
     * ERROR_UNKNOWN covers a null request, a status other than 200 or 201, a missing entity or a
     * protocol error, and ERROR_NETWORK covers other I/O failures. A runtime exception from
     * parse() is not caught here and reaches the caller, though the finally block still shuts the
     * client down.
     */
    public CardCollectionApiResult<T> request()
    {
        DefaultHttpClient client = newClient();
        try {
            HttpUriRequest request = getRequest();
            // A subclass gives no request when it has nothing to send.
            if (request == null) {
                return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_UNKNOWN);
            }
            setUpHeader(request, client);

            return client.execute(
                    request,
                    new ResponseHandler<CardCollectionApiResult<T>>() {
                        @Override
                        public CardCollectionApiResult<T> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            if (response == null) {
                                return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_UNKNOWN);
                            }
                            final int status = response.getStatusLine().getStatusCode();
                            // Only 200 and 201 pass; a 204 or a 500, for example, becomes
                            // ERROR_UNKNOWN without the body being read.
                            if (HttpStatus.SC_CREATED != status && HttpStatus.SC_OK != status) {
                                return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_UNKNOWN);
                            }

                            HttpEntity entity = response.getEntity();
                            if (entity == null) {
                                return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_UNKNOWN);
                            }

                            // A reply without a charset is read as UTF-8, the encoding of JSON.
                            return new CardCollectionApiResult<>(parse(EntityUtils.toString(entity, "UTF-8")));
                        }
                    }
            );
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this catch must stay before
            // the IOException one to keep its ERROR_UNKNOWN mapping.
            return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_UNKNOWN);
        } catch (IOException e) {
            return new CardCollectionApiResult<>(CardCollectionApiResult.Status.ERROR_NETWORK);
        } finally {
            // Releases the connections of this single-use client on every path, including the
            // early return for a null request.
            client.getConnectionManager().shutdown();
        }
    }
}
