/*
 * Sends JSON requests to one fixed server base URL and returns the response body, the status code
 * with the body, or a success flag; it also loads bitmaps from absolute URLs. Each request method
 * builds a new client for every call. It uses SecureHttpClient with the stored application context
 * when the protocol is HTTPS, registers the stored username and password for any host and port,
 * and adds the cached Basic Authorization header when one exists. Credentials, context, the login
 * flag and the timer are static fields shared across the process, so the context should be set
 * before any HTTPS request, otherwise null is passed to SecureHttpClient. The username should be
 * set before the password, because only setPassword rebuilds the header. Failures are logged and
 * turned into a null or false result; only the login POST throws, on 401 and 403.
 */
package com.telrevel.newwell.droid.shared.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telrevel.newwell.droid.shared.exceptions.SubscriptionExpiredException;
import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkManager {

    public static final String TAG ="NetworkManager";

    /**
     * Read once when the class loads: the system property wins, otherwise the default applies.
     * Each request appends urlPartial with no separator, so a partial of "/items" gives
     * ".../NewWell2/api/items".
     */
    private static final String serverUrl = System.getProperty("newwell.server.url", "https://api.service.example:443/NewWell2/api");
    
    /**
     * No method in this class reassigns this, so every request takes the SecureHttpClient branch
     * and the DefaultHttpClient branches are not reached.
     */
    private static HttpProtocol usedProtocol = HttpProtocol.HTTPS;

    private enum HttpProtocol {
        HTTP, HTTPS
    }

    private static String username;

    private static String password;

    /**
     * The login flag and the timer below are only stored and returned here; nothing in this class
     * reads them.
     */
    private static boolean loginRequired = true;

    private static long timeoutTimer = 0L;
    
    private static Context appContext;

    /**
     * Cached "Basic ..." value rebuilt only by updateAuthHeaderValue. It stays null while either
     * credential is missing or blank, and requests then go out without an Authorization header.
     */
    private static String authHeaderValue = null;

    /**
     * Login POST. It differs from sendJsonHttpPost only in mapping the status to checked
     * exceptions: 401 becomes InvalidCredentialsException and 403 becomes
     * SubscriptionExpiredException. Any other status returns the body, and a failed call returns
     * null.
     */
    public static String sendJsonHttpPostLogin(String urlPartial, String jsonToPost)
        throws SubscriptionExpiredException, InvalidCredentialsException {
        Log.d(TAG, "Do post for url: " + urlPartial + " with jsonpayload: " + jsonToPost);

        String url = serverUrl + urlPartial;

        String responseString = null;
        // Boxed so that null can mean no status was obtained; the switch below is skipped in that
        // case.
        Integer responseCode = null;
        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();
            // Sets the default content charset in the client parameters; the entity and header
            // below also name UTF-8 explicitly.
            httpParameters.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            // An AuthScope with a null host and ANY_PORT makes these credentials match any server
            // challenge. This works alongside the preemptive header added below.
            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(getUsername(), getPassword()));

            // Instantiate an HttpPost
            HttpPost httppost = new HttpPost(url);

            // Set json string as a post parameter
            StringEntity entity = new StringEntity(jsonToPost, "UTF-8");
            httppost.setEntity(entity);

            // Set header for json content
            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
            // Added up front, without waiting for a 401 challenge. Whether it is sent depends on
            // updateAuthHeaderValue having produced a value.
            if (authHeaderValue != null) {
                httppost.setHeader("Authorization", authHeaderValue);
            }

            Log.d(TAG, "Before execute");

            HttpResponse response = httpclient.execute(httppost);

            Log.v(TAG, "ResponseStatusLine for POST: " + response.getStatusLine().getStatusCode());

            // The body is read before the status is stored. If reading it throws, responseCode
            // stays null, so no 401 or 403 exception can follow.
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            responseCode = response.getStatusLine().getStatusCode();

        } catch (Exception e) {
            // Network and parsing errors are logged here and not rethrown. The credential
            // exceptions come from the switch below, outside this try, so this catch cannot absorb
            // them.
            Log.e(TAG, "Exception at sendJsonHttpPost(): " + e.getMessage());
        }

        Log.v(TAG, "ResponseString for POST: " + responseString);

        // The checks run after the body has been logged. A 401, for example, throws
        // InvalidCredentialsException and discards the body; statuses other than 401 and 403 fall
        // through.
        if (responseCode != null) {
            switch (responseCode) {
                case HttpStatus.SC_UNAUTHORIZED:
                    Log.d(TAG, "THROW NEW 401!!!!");
                    throw new InvalidCredentialsException();
                case HttpStatus.SC_FORBIDDEN:
                    Log.d(TAG, "THROW NEW 403!!!!");
                    throw new SubscriptionExpiredException();
            }
        }

        return responseString;
    }

    /**
     * Same request path as the login POST, but the body is returned for every status. A caller
     * gets a string for 200 and 500 alike, and null only when an exception was caught.
     */
    public static String sendJsonHttpPost(String urlPartial, String jsonToPost) {
        Log.d(TAG, "Do post for url: " + urlPartial + " with jsonpayload: " + jsonToPost);

        String url = serverUrl + urlPartial;

        String responseString = null;

        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(getUsername(), getPassword()));

            // Instantiate an HttpPost
            HttpPost httppost = new HttpPost(url);

            // Set json string as a post parameter
            StringEntity entity = new StringEntity(jsonToPost, "UTF-8");
            httppost.setEntity(entity);

            // Set header for json content
            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
            if (authHeaderValue != null) {
                httppost.setHeader("Authorization", authHeaderValue);
            }

            HttpResponse response = httpclient.execute(httppost);

            Log.v(TAG, "ResponseStatusLine for POST: " + response.getStatusLine().getStatusCode());

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            Log.v(TAG, "ResponseString for POST: " + responseString);

        } catch (Exception e) {
            Log.e(TAG, "Exception at sendJsonHttpPost(): " + e.getMessage());
        }

        return responseString;
    }
    
    
    /**
     * Returns the status and body together, so callers can tell an error status from success. The
     * result is null only when an exception occurs before the ResponseCodeAndData is built.
     */
    public static ResponseCodeAndData sendJsonHttpPost2(String urlPartial, String jsonToPost) {
        Log.d(TAG, "Do post for url: " + urlPartial + " with jsonpayload: " + jsonToPost);

        String url = serverUrl + urlPartial;

        String responseString = null;

        ResponseCodeAndData resp = null;
        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(null, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(getUsername(), getPassword()));

            // Instantiate an HttpPost
            HttpPost httppost = new HttpPost(url);

            // Set json string as a post parameter
            StringEntity entity = new StringEntity(jsonToPost, "UTF-8");
            httppost.setEntity(entity);

            // Set header for json content
            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
            if (authHeaderValue != null) {
                httppost.setHeader("Authorization", authHeaderValue);
            }

            HttpResponse response = httpclient.execute(httppost);

            Log.v(TAG, "ResponseStatusLine for POST: " + response.getStatusLine().getStatusCode());

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            
            Log.v(TAG, "ResponseString for POST: " + responseString);
            
            // Built only after the body has been read in full, so an error while reading yields
            // null rather than a partial result.
            resp = new ResponseCodeAndData(response.getStatusLine().getStatusCode(), responseString);
        } catch (Exception e) {
            Log.e(TAG, "Exception at sendJsonHttpPost(): " + e.getMessage());
        }


        return resp;
    }

    /**
     * PUT with a JSON body. Unlike the POST methods, it neither sets the charset parameter nor
     * passes a charset when it reads the body.
     */
    public static String sendJsonHttpPut(String urlPartial, String jsonToPost) {
        Log.d(TAG, "Do put for url: " + urlPartial + " with jsonpayload: " + jsonToPost);

        String url = serverUrl + urlPartial;

        String responseString = null;
        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(getUsername(), getPassword()));

            // Instantiate an HttpPut
            HttpPut httpPut = new HttpPut(url);

            // Set json string as the request body
            StringEntity entity = new StringEntity(jsonToPost, "UTF-8");
            httpPut.setEntity(entity);

            // Set header for json content
            httpPut.setHeader("Content-Type", "application/json; charset=UTF-8");
            if (authHeaderValue != null) {
                httpPut.setHeader("Authorization", authHeaderValue);
            }

            HttpResponse response = httpclient.execute(httpPut);

            Log.v(TAG, "ResponseStatusLine for PUT: " + response.getStatusLine().getStatusCode());

            // With no charset argument, EntityUtils uses the charset declared by the response, or
            // the library default when none is given.
            responseString = EntityUtils.toString(response.getEntity());

            Log.v(TAG, "ResponseString for PUT: " + responseString);

        } catch (Exception e) {
            Log.e(TAG, "Exception at sendJsonHttpPut(): " + e.getMessage());
        }

        return responseString;
    }

    /**
     * GET with optional query parameters. The body is returned only for a 200 response that has an
     * entity; any other status, a missing entity or an exception all give null.
     */
    public static String sendHttpGet(String urlPartial, Map<String, String> parameters) {
        Log.d(TAG, "Do get for url: " + urlPartial);

        String url = serverUrl + urlPartial;

        String responseString = null;

        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(getUsername(), getPassword()));

            // If parameters, add to url
            String parametersPart = null;
            // Builds "?k=v&k=v" in the map's iteration order. The counter is compared with the
            // size so that no "&" trails. For example, {a="1 2", b="x"} gives "?a=1+2&b=x", since
            // URLEncoder turns a space into "+". An empty map leaves a lone "?", and a null value
            // makes encode throw, which the catch below turns into null.
            if (parameters != null) {
                parametersPart = "?";
                int amount = parameters.size();
                int counter = 0;
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    parametersPart += entry.getKey();
                    parametersPart += "=";
                    parametersPart += URLEncoder.encode(entry.getValue());
                    counter++;
                    if (counter != amount) {
                        parametersPart += "&";
                    }
                }
            }

            // Instantiate an HttpGet
            HttpGet httpget = new HttpGet(url + (parametersPart != null ? parametersPart : ""));

            // Logs the final URI, including the query string, which helps to check the encoding.
            Log.v(TAG, "URI: " + String.valueOf(httpget.getURI()));

            // Set header for json content
            httpget.setHeader("Content-Type", "application/json; charset=UTF-8");
            if (authHeaderValue != null) {
                httpget.setHeader("Authorization", authHeaderValue);
            }

            HttpResponse response = httpclient.execute(httpget);

            Log.v(TAG, "ResponseStatusLine for GET: " + response.getStatusLine().getStatusCode());

            // Statuses such as 204 or 201 are treated like failures here and return null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                if (response.getEntity() != null) {
                    responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception at sendJsonHttpGet(): " + e.getMessage());
        }

        return responseString;
    }

    /**
     * DELETE without a body. It returns true only for 200, 202 or 204. Any other status, or any
     * exception, leaves the initial false, so the boxed result is never null.
     */
    public static Boolean sendHttpDelete(String urlPartial) {
        Log.d(TAG, "Do get for url: " + urlPartial);

        String url = serverUrl + urlPartial;

        Boolean returnValue = false;

        try {

            // Instantiate an HttpClient
            HttpParams httpParameters = new BasicHttpParams();

            DefaultHttpClient httpclient;
            if (usedProtocol == HttpProtocol.HTTPS) {
                // If secure, use secure http client
                httpclient = new SecureHttpClient(NetworkManager.getApplicationContext(),
                    httpParameters);
            } else {
                httpclient = new DefaultHttpClient(httpParameters);
            }

            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(getUsername(), getPassword()));

            // Instantiate an HttpDelete
            HttpDelete httpDelete = new HttpDelete(url);

            Log.v(TAG, "URI: " + String.valueOf(httpDelete.getURI()));

            // Set header for json content
            httpDelete.setHeader("Content-Type", "application/json; charset=UTF-8");
            if (authHeaderValue != null) {
                httpDelete.setHeader("Authorization", authHeaderValue);
            }

            HttpResponse response = httpclient.execute(httpDelete);

            Log.v(TAG,
                "ResponseStatusLine for DELETE: " + response.getStatusLine().getStatusCode());

            // For example, a 404 or 500 skips this branch and the method returns false.
            int status = response.getStatusLine().getStatusCode();
            if ((status == HttpStatus.SC_OK)
                || (status == HttpStatus.SC_ACCEPTED)
                || (status == HttpStatus.SC_NO_CONTENT)) {

                returnValue = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception at sendJsonHttpDelete(): " + e.getMessage());
        }

        return returnValue;
    }

    /**
     * Takes a complete URL: serverUrl is not prefixed and no credentials or Authorization header
     * are added. It returns null when the connection cannot be opened or BitmapFactory cannot
     * decode the stream.
     */
    public static Bitmap loadBitmapFromUrl(String url) {
        Bitmap bitmap = null;
        try {
            InputStream in = OpenHttpConnection(url);
            if (in != null) {
                // The stream is wrapped in a buffer before decoding, and it is closed only after
                // decodeStream returns.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                in.close();
            } else {
                Log.e(TAG, "Failed to open http connection.");
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException at loadBitmapFromURL:\n" + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Exception at loadBitmapFromURL:\n" + ex.getMessage());
        }

        if (bitmap == null) {
            Log.e(TAG, "Failed to fetch map image.");
        } else {
            Log.v(TAG, "Fetched map image.");
        }

        return bitmap;
    }

    /**
     * Opens a plain GET with a 15 s connect timeout and a 10 s read timeout and returns its input
     * stream. Every exception, including the IOException getInputStream raises for an error
     * status, is caught here, so failure reaches the caller as null.
     */
    private static InputStream OpenHttpConnection(String strURL) throws IOException {
        InputStream inputStream = null;
        try {

            URL url = new URL(strURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                // The values are milliseconds: 10 * 1000 = 10 s for reads; the connect limit below
                // is 15 s.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                inputStream = conn.getInputStream();
                if (inputStream == null) {
                    Log.e(TAG, "InputStream is null.");
                }
            } else {
                Log.e(TAG, "Connection is null!");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception at OpenHttpConnection:\n" + ex.getMessage());
        }

        return inputStream;
    }

    /**
     * Stores the username only and leaves authHeaderValue as it was. Calling setPassword
     * afterwards brings the header in line with the new name.
     */
    public static void setUsername(String newUsername) {
        username = newUsername;
    }

    public static String getUsername() {
        return username;
    }

    /**
     * Stores the password and then rebuilds the header from the current username, so the username
     * should already be set.
     */
    public static void setPassword(String newPassword) {
        password = newPassword;
        updateAuthHeaderValue();
    }

    /**
     * Produces "Basic " plus the Base64 of "username:password". For "user" and "pw", that encodes
     * "user:pw" to "dXNlcjpwdw==". If either value is null, or blank after trimming, the header
     * becomes null and the encoding is skipped.
     */
    private static void updateAuthHeaderValue() {
        // Create auth encoded header:
        if (username == null || password == null || username.trim().length() < 1
            || password.trim().length() < 1) {
            authHeaderValue = null;
            return;
        }

        // The check uses trimmed copies, but the untrimmed values are joined here, so surrounding
        // spaces stay in the encoded credentials.
        String stringToEncode = username + ":" + password;
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        authHeaderValue = "Basic " + Base64.encodeBytes((stringToEncode).getBytes());
    }

    public static String getPassword() {
        return password;
    }

    public static void setLoginRequired(boolean newLoginRequired) {
        loginRequired = newLoginRequired;
    }

    public static boolean isLoginRequired() {
        return loginRequired;
    }

    public static void setTimeoutTimer(long newTimeoutTimer) {
        timeoutTimer = newTimeoutTimer;
    }

    public static long getTimeoutTimer() {
        return timeoutTimer;
    }

    /**
     * Used only when a request builds SecureHttpClient. It is null until setApplicationContext is
     * called.
     */
    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * Assigns the shared static field, so one context serves all later requests across the
     * process.
     */
    public static void setApplicationContext(Context appContext) {
        NetworkManager.appContext = appContext;
    }
}
