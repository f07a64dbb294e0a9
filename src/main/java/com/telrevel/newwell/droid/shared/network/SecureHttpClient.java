/*
 * Builds an Apache DefaultHttpClient whose connection manager sends http through a plain socket
 * factory on port 80 and https through an SSL factory on port 443. The SSL factory trusts a PKCS12
 * keystore read from the app's raw resources with a fixed password. A failure while loading that
 * keystore surfaces as an IllegalStateException rather than falling back to any other trust.
 */
package com.telrevel.newwell.droid.shared.network;

import android.content.Context;

import com.telrevel.newwell.droid.shared.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * DefaultHttpClient whose https scheme trusts only the certificates in the raw resource
 * https_keystore (PKCS12); http stays plain.
 */
public class SecureHttpClient extends DefaultHttpClient {

    private static final String KEYSTORE_PASSWORD = "newwell";

    /**
     * Used only to open the raw keystore resource, and held for the client's lifetime.
     */
    private final Context context;

    public SecureHttpClient(Context context, HttpParams params) {
        super(params);
        this.context = context;
    }

    /**
     * The base client calls this when it first needs a connection manager; it reads context, so it
     * must run after the constructor has set that field.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        // BasicClientConnectionManager keeps a single connection, so requests through one client
        // go one after another.
        return new BasicClientConnectionManager(registry);
    }

    private SSLSocketFactory newSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            InputStream in = context.getResources().openRawResource(R.raw.https_keystore);
            try {
                trusted.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                // Closed in finally, so the resource stream is released even when loading fails.
                in.close();
            }
            return new SSLSocketFactory(trusted);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the trust store", e);
        }
    }
}
