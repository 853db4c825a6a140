/*
 * Sets up app-wide state when the process starts: a static handle to the application, a default
 * Realm database configuration, and a Volley queue that is created lazily and fed through
 * addToRequestQueue. Static helpers read and write typed values in the default shared preferences.
 * An inner HurlStack subclass can open HTTPS connections that trust only a certificate bundled as
 * a raw resource. It gets its socket factory from createSslSocketFactory, whose trust managers
 * pass through wrapTrustManagers.
 */
package ixdetec.tabs.com.iotapplication.cloud.app;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ixdetec.tabs.com.iotapplication.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the framework has created the
     * application.
     */
    private static AppController instance;
    private static final String TAG = AppController.class
            .getSimpleName();
    /**
     * Created on first use by getRequestQueue and kept for the life of the process.
     */
    private RequestQueue requestQueue;

    public AppController() {
        // The stack is built here but never handed to a request queue
        new PinnedCertificateHurlStack();
    }

    /**
     * A key that was never stored reads as false, and a missing int key in getIntPreference reads
     * as 0.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify("", sslSession);
            }
        };
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public static int getIntPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * Lazy and unsynchronized, so the first caller builds the queue. The application context lets
     * the queue outlive any activity. Debug logging is switched off before the queue exists, and
     * the queue uses Volley's default network stack.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
        {
            VolleyLog.DEBUG = false;
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Parses the bundled certificate as X.509 and stores it as the only entry of a new BKS key
     * store. Trust managers are built from that store, so a server chain is accepted only if it
     * leads to that certificate. No key managers are given, so no client certificate is offered.
     */
    private SSLSocketFactory createSslSocketFactory()
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = getResources().openRawResource(R.raw.aiemmcom);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();
        KeyStore keyStore = KeyStore.getInstance("BKS");

        // Loading with null initializes an empty store; setting an entry before any load throws
        // KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        TrustManager[] trustManagers = wrapTrustManagers(tmf.getTrustManagers());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        return context.getSocketFactory();
    }

    public static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Takes the first manager as the X.509 one: an empty array throws
     * ArrayIndexOutOfBoundsException and another type throws ClassCastException. The single
     * returned manager forwards all three calls unchanged, so it accepts and rejects exactly what
     * the base does.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        final X509TrustManager baseTrustManager = (X509TrustManager) trustManagers[0];

        return new TrustManager[] {

                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
                        baseTrustManager.checkClientTrusted(cert, s);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
                        baseTrustManager.checkServerTrusted(cert, s);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return baseTrustManager.getAcceptedIssuers();
                    }
                }
        };
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, reporting no
     * result; the int and string setters behave the same.
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setIntPreference(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setStringPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Every request gets the same class-name tag, so they can all be cancelled together through
     * the queue by that tag.
     */
    public <T> void addToRequestQueue(Request<T> request)
    {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned first so getInstance works for anything run later in startup.
        instance = this;
        Realm.init(this);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name("default.realm");
        builder.schemaVersion(1L);
        // A schema change that needs a migration deletes the stored database and starts it empty
        // instead of failing.
        builder.deleteRealmIfMigrationNeeded();
        Realm.setDefaultConfiguration(builder.build());
    }

    /**
     * Each connection it opens builds a fresh socket factory, so the certificate resource is read
     * again per connection.
     */
    class PinnedCertificateHurlStack extends HurlStack {
        PinnedCertificateHurlStack() {
            super();
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {

            // The cast requires an https URL; a plain http URL throws ClassCastException here.
            HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);

            // If building the factory or verifier fails, the trace is printed and the connection
            // keeps the platform defaults.
            try {
                connection.setSSLSocketFactory(createSslSocketFactory());
                connection.setHostnameVerifier(createHostnameVerifier());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return connection;
        }
    }
}
