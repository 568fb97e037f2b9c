package cn.m4399.operate.support.network;

import android.content.Context;

import b.a.b.n;
import b.a.b.o;
import b.a.b.x.r;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkManager {
    static o requestQueue;
    /**
     * Built with 15000, 0 and 1f; every enqueued request shares this one instance.
     */
    static b.a.b.e retryPolicy = new b.a.b.e(15000, 0, 1f);

    public static void installDefaultSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // Null trust managers select the platform's defaults, so server certificates are verified.
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key and trust managers select the platform defaults, so certificate checks stay in
        // place.
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public static void init(Context context) {
        // The queue is created only once; later calls only reinstall the SSL context.
        if (requestQueue == null) {
            requestQueue = r.b(context, new b.a.b.x.j());
        }

        try {
            installDefaultSslContext();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void enqueue(n<?> r) {
        // Tags each request with its class name, so requests of one class share a tag.
        r.O(r.getClass().getName());
        r.L(retryPolicy);
        // Requires init to have run first, since requestQueue is null until then.
        requestQueue.a(r);
    }
}
